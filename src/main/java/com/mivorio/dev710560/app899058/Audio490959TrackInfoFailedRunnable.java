package com.mivorio.dev710560.app899058;

import android.widget.Toast;

/**
 * On failure, pendingTask and pendingItem are left as they were; only the progress dialog goes.
 */
final class Audio490959TrackInfoFailedRunnable implements Runnable
{
	final Audio490959 audio;

	Audio490959TrackInfoFailedRunnable(Audio490959 _audio)
	{
		audio = _audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		// Dialog 3 is closed first so the message is not hidden behind it.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
