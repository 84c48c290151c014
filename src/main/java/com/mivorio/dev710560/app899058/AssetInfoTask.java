/*
 * Reads title, artist, album and year tags from a bundled asset's file descriptor with
 * MediaMetadataRetriever, then hands the result, or null when reading fails, to the callback given
 * at construction. doInBackground uses only the first descriptor, closes it and releases the
 * retriever on every path; readTags and release are static and package-visible, so they do not
 * depend on a task instance.
 */
package com.mivorio.dev710560.app899058;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a bundled track. */
public class AssetInfoTask extends LoadTask<AssetFileDescriptor, AudioInfo> {
    private final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    /** Title, artist, album and year (or date) of the retriever's source; null if it has none. */
    static AudioInfo readTags(MediaMetadataRetriever retriever) {
        AudioInfo info = new AudioInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // When there is no year tag the date is used; if both are absent, year stays null.
        if (info.year == null) {
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
        }
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            // nothing more to free
        }
    }

    @Override
    protected AudioInfo doInBackground(AssetFileDescriptor... fds) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Try-with-resources closes the descriptor once the tags are read or the read fails.
        try (AssetFileDescriptor fd = fds[0]) {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readTags(retriever);
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            // The finally block runs after the return value is computed, so the retriever is
            // released on both the success path and the failure path.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(AudioInfo info) {
        callback.onTrackInfoLoaded(info);
    }
}
