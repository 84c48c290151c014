package com.mivorio.dev710560.app899058;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio490955 this$0;

	TrackInfoErrorRunnable(Audio490955 this$0) {
		this.this$0 = this$0;
	}
	
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		// The duration argument 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
