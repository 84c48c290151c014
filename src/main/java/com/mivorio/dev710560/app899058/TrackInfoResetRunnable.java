/*
 * Works like TrackInfoLoadListener with null info, but as a Runnable. It closes dialog 3, clears
 * pendingTask and trackInfoItem, and blanks artist, album, year and shoutcast. It then resets the
 * scroll to 0 and shows dialog 2.
 */
package com.mivorio.dev710560.app899058;

/**
 * Shows the track info dialog with only the item's title and description.
 */
final class TrackInfoResetRunnable implements Runnable {

	final Audio490940 outer;
	final AudioItem item;

	TrackInfoResetRunnable(Audio490940 audio,
	                       AudioItem audioItem) {
		this.outer = audio;
		this.item = audioItem;
	}

	@Override
	public final void run() {

		this.outer.removeDialog(3);
		this.outer.pendingTask = null;

		this.outer.trackInfoItem = null;
		this.outer.trackInfoTitle = item.title;

		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";

		this.outer.trackInfoDescription = item.description;

		this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}

}
