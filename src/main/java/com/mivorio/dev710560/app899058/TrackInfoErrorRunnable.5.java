package com.mivorio.dev710560.app899058;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio490948 owner;

	TrackInfoErrorRunnable(Audio490948 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and tells the user no track info is available; 1 is the long toast
		// duration.
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
	}
}
