/*
 * Reports a failed track info lookup: it removes dialog 3 on the Audio490961 and shows the
 * unable_to_get_track_info message as a long toast.
 */
package com.mivorio.dev710560.app899058;

import android.widget.Toast;

final class Audio490961TrackInfoFailedRunnable implements Runnable {
	
	final Audio490961 audio;
	
	Audio490961TrackInfoFailedRunnable(final Audio490961 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
