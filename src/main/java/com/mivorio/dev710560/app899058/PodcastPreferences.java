package com.mivorio.dev710560.app899058;

import android.content.Context;

/** The user's playback preferences. */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** Every screen streams through AudioService. */
    public static PlayerType getPlayerType(Context context) {
        // The context is not read; the result is always STREAM.
        return PlayerType.STREAM;
    }
}
