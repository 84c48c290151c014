package com.mivorio.dev710560.app899058;

/**
 * Shows dialog 2 for the item with only its title and description. Artist, album, year and
 * Shoutcast are blanked.
 */
final class Audio490943PlainTrackInfoRunnable
	implements Runnable
{
	Audio490943PlainTrackInfoRunnable(Audio490943 audio490943, AudioItem audioitem)
	{
		owner = audio490943;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.trackInfoTask = null;		
		// Runs before the fields are set, unlike the AudioInfo callback, which runs it just before
		// showing the dialog.
		owner.pendingTrackInfoItem = null;
		
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The scroll is reset so the previous item's offset is not reused.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	final AudioItem item;
	final Audio490943 owner;
}
