package com.mivorio.dev710560.app899058;

final class TrackInfoLoadCallback implements TrackInfoCallback {
    final Audio490945 owner;
    final AudioItem item;

    TrackInfoLoadCallback(Audio490945 activity, AudioItem item) {
        owner = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        // The dialog with id 3 is removed and the pending load stopped before the info dialog with
        // id 2 is shown.
        owner.removeDialog(3);
        Audio490945.cancelTrackInfoLoad(owner);
        owner.trackInfoTitle = item.title;
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            // Without loaded info the fields are blanked so values from an earlier track are not
            // shown.
            owner.trackInfoAlbum = owner.trackInfoArtist = owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio490945.refreshTrackInfoText(owner);
        owner.showingTrackInfo = true;
        Audio490945.clearTrackInfoText(owner);
        owner.showDialog(2);
    }
}
