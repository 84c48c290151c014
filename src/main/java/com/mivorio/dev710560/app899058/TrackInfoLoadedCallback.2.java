package com.mivorio.dev710560.app899058;

final class TrackInfoLoadedCallback implements TrackInfoCallback
{
    final Audio490948 owner;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio490948 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo ti)
    {
        // Dialog 3 is closed before dialog 2 shows the track info.
        owner.removeDialog(3);
        Audio490948.access$5300(owner);
        owner.trackInfoTitle = item.title;
        if(ti != null)
        {
            owner.trackInfoArtist = ti.artist;
            owner.trackInfoAlbum = ti.album;
            owner.trackInfoYear = ti.year;
        }
        else
        {
            // A null result still shows the dialog, with blank artist, album and year.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio490948.access$5100(owner);
        owner.showingTrackInfo = true;
        Audio490948.access$5500(owner);
        owner.showDialog(2);
    }
}
