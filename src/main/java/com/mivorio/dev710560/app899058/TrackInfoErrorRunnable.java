/*
 * Handles a failed track-info lookup by closing dialog 3 on the Audio490940 and showing a long
 * error toast.
 */
package com.mivorio.dev710560.app899058;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Audio490940 outer;

	TrackInfoErrorRunnable(Audio490940 audio) {
		outer = audio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);

		final Toast toast = Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
}
