package com.mivorio.dev710560.app899058;

import android.widget.Toast;

/**
 * Closes the loading dialog and reports that track info could not be fetched.
 */
final class TrackInfoErrorRunnable implements Runnable {
	
	final Audio490946 activity;
	
	TrackInfoErrorRunnable(Audio490946 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
    	// loading dialog
    	activity.removeDialog(3);
    	Toast.makeText(activity, R.string.unable_to_get_track_info, 
    			Toast.LENGTH_LONG).show();
	}

}
