/*
 * A callback for loaded track info: it removes dialog 3, copies artist, album and year from the
 * result into the owner, adds the item's title and description, resets scroll, and shows dialog 2.
 */
package com.mivorio.dev710560.app899058;

final class ShowTrackInfoCallback
	implements TrackInfoCallback
{
	final Audio490941 owner;
    final AudioItem item;

    ShowTrackInfoCallback(Audio490941 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(AudioInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        // A null result gives empty strings, not nulls, so dialog 2 always reads non-null artist,
        // album and year.
        if(trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.trackInfoShowing = true;
        owner.pendingTrack = null;
        owner.showDialog(2);
    }
}
