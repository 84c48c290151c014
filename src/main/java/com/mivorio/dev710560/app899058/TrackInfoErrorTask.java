package com.mivorio.dev710560.app899058;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Audio490953 this$0;

	TrackInfoErrorTask(Audio490953 activity) {
		super();
		this.this$0 = activity;
	}

	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
