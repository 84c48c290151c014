/*
 * Runs once to close the dialog with id 3 on its owner and clear the pending info lookup. It then
 * fills the track info fields from the item's title and description, blanks the other fields,
 * resets the scroll position and shows the dialog with id 2.
 */
package com.mivorio.dev710560.app899058;

final class EmptyTrackInfoRunnable implements Runnable
{
    final Audio490948 owner;
    final AudioItem item;

    EmptyTrackInfoRunnable(Audio490948 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.pendingInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
