/*
 * When run, removes dialog 3 from the owner and shows a long toast saying the track info could not
 * be retrieved.
 */
package com.mivorio.dev710560.app899058;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
    final Audio490945 owner;

    TrackInfoFailedRunnable(Audio490945 activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
