/*
 * Receives track details for one audio item, fills the owner's track-info fields from the item and
 * the result, then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev710560.app899058;

final class Audio490943TrackInfoCallback
	implements TrackInfoCallback
{
	Audio490943TrackInfoCallback(Audio490943 audio490943, AudioItem audioitem)
	{
		owner = audio490943;
		item = audioitem;
	}

	@Override
	public final void onTrackInfoLoaded(AudioInfo trackinfo)
	{
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with a blank artist, album and year, so the item's
		// title and description are shown either way.
		if (trackinfo != null)
		{
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The shoutcast field is blanked here because this callback only handles plain track info.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingTrackInfoItem = null;
		owner.showDialog(2);	}

	final AudioItem item;
	final Audio490943 owner;
}
