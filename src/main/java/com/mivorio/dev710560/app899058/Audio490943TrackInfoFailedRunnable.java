package com.mivorio.dev710560.app899058;

import android.widget.Toast;

/**
 * No track info field changes on this path, and dialog 2 is not opened.
 */
final class Audio490943TrackInfoFailedRunnable
	implements Runnable
{
	Audio490943TrackInfoFailedRunnable(Audio490943 audio490943)
	{
		owner = audio490943;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// Dismisses dialog 3 and tells the user the track info could not be fetched.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio490943 owner;
}
