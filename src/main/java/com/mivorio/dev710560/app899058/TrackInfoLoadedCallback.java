/*
 * Handles a finished track-info lookup: clears the activity's pending task and track, copies the
 * item's title and description plus any artist, album and year found, then removes dialog 3 and
 * shows dialog 2.
 */
package com.mivorio.dev710560.app899058;

final class TrackInfoLoadedCallback
        implements TrackInfoCallback {
    final Audio490944 activity;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio490944 audio490944, AudioItem item1) {
        activity = audio490944;
        item = item1;
    }

    @Override
    public final void onTrackInfoLoaded(AudioInfo info) {
        activity.removeDialog(3);
        activity.pendingTask = null;
        activity.trackInfoTitle = item.title;
        // A null info still opens the dialog, with artist, album and year left empty.
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingTrack = null;
        activity.showDialog(2);
    }
}
