/*
 * A Runnable that removes dialog 3, clears the owner's pending task and track, and sets its
 * track-info fields to the item's title and description, with the other fields blank, before
 * showing dialog 2.
 */
package com.mivorio.dev710560.app899058;

final class ShowEmptyTrackInfo
	implements Runnable
{
	final Audio490941 owner;
    final AudioItem item;

    ShowEmptyTrackInfo(Audio490941 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrack = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.trackInfoShowing = true;
        owner.showDialog(2);
    }
}
