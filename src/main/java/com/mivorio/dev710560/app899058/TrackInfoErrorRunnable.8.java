package com.mivorio.dev710560.app899058;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast; no track-info fields are changed.
 */
final class TrackInfoErrorRunnable implements Runnable
{
	final Audio490958 activity;
	
	TrackInfoErrorRunnable(Audio490958 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
