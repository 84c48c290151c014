/*
 * Shows the track-info dialog for an item with only its title and description, clearing the
 * artist, album, year and Shoutcast fields, resetting the scroll, and replacing dialog 3 with
 * dialog 2.
 */
package com.mivorio.dev710560.app899058;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio490942 owner;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio490942 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.loadTask = null;
		owner.trackInfoItem = null;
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
