/*
 * Runnable that removes the owner's dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev710560.app899058;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Audio490953 owner;

	TrackInfoErrorTask(Audio490953 activity) {
		super();
		this.owner = activity;
	}

	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
