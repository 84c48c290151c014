package com.mivorio.dev710560.app899058;

/** Receives a track's tags on the main thread; null when none could be read. */
public interface TrackInfoCallback {
    /**
     * StreamInfoTask calls this from onPostExecute, passing null after any read failure.
     */
    void onTrackInfoLoaded(AudioInfo info);
}
