package com.mivorio.dev710560.app899058;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio490945 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio490945 activity, AudioItem item) {
        owner = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows the info dialog with the item's own title and description only, blanking every
        // loaded field first.
        owner.removeDialog(3);
        Audio490945.cancelTrackInfoLoad(owner);
        Audio490945.clearTrackInfoText(owner);
        owner.trackInfoTitle = item.title;
        // The Shoutcast field is blanked too, so no station data from a previous track remains.
        owner.trackInfoAlbum = owner.trackInfoArtist = owner.trackInfoYear 
            = owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio490945.refreshTrackInfoText(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
