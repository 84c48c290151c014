package com.mivorio.dev710560.app899058;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user that no track info could be fetched.
 */
final class TrackInfoErrorRunnable implements Runnable {

	final Audio490956 owner;
	
	TrackInfoErrorRunnable(final Audio490956 owner) {
		this.owner = owner;
	}
	
	@Override
	public void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
