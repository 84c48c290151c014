/*
 * Fills the activity's track-info fields from the item's title and description only, blanking
 * artist, album, year and shoutcast text, clears the pending task and track, then removes dialog 3
 * and shows dialog 2.
 */
package com.mivorio.dev710560.app899058;

final class ClearTrackInfoRunnable
        implements Runnable {
    final Audio490944 activity;
    final AudioItem item;

    ClearTrackInfoRunnable(Audio490944 audio490944, AudioItem item1) {
        activity = audio490944;
        item = item1;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.pendingTask = null;
        activity.pendingTrack = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
