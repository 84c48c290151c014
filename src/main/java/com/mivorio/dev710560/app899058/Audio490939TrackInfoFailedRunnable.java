/*
 * Removes dialog 3 from the owner and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev710560.app899058;

import android.widget.Toast;

final class Audio490939TrackInfoFailedRunnable implements Runnable {
	final Audio490939 owner;
	
	Audio490939TrackInfoFailedRunnable(Audio490939 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
