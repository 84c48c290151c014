/*
 * Reads a remote track's tags in doInBackground with MediaMetadataRetriever and hands the result
 * to the callback in onPostExecute. Any runtime failure from the retriever yields null.
 */
package com.mivorio.dev710560.app899058;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote track. */
public class StreamInfoTask extends LoadTask<String, AudioInfo> {
    private final TrackInfoCallback callback;

    public StreamInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected AudioInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first uri is read, with an empty header map.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return AssetInfoTask.readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs on success and failure alike, so the retriever is always released.
            AssetInfoTask.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(AudioInfo info) {
        callback.onTrackInfoLoaded(info);
    }
}
