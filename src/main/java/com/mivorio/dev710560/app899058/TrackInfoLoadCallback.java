/*
 * Fills the owner's track-info fields from the loaded AudioInfo and from the item, then replaces
 * dialog 3 with dialog 2, in the same order as ShowTrackInfoRunnable.
 */
package com.mivorio.dev710560.app899058;

final class TrackInfoLoadCallback implements TrackInfoCallback {
	final Audio490942 owner;
	final AudioItem item;

	TrackInfoLoadCallback(Audio490942 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	//If info == null, show just description from item
	@Override
	public final void onTrackInfoLoaded(AudioInfo info)
	{
		owner.removeDialog(3);
		owner.loadTask = null;
		owner.trackInfoTitle = item.title;
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		// trackInfoItem is cleared as the last field set before showDialog(2), so no item stays
		// pending once the dialog opens.
		owner.trackInfoItem = null;
		owner.showDialog(2);
	}
}
