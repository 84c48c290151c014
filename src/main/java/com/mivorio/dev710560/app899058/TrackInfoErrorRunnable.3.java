package com.mivorio.dev710560.app899058;

import android.widget.Toast;

final class TrackInfoErrorRunnable
        implements Runnable {
    final Audio490944 activity;

    TrackInfoErrorRunnable(Audio490944 audio490944) {
        activity = audio490944;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // R.string.unable_to_get_track_info is shown as a long toast after dialog 3 is removed.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
