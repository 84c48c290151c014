/*
 * Runnable that clears the owner's pending metadata task and track item, fills its track-info
 * fields from the given item alone, resets scrolling and shows dialog 2.
 */
package com.mivorio.dev710560.app899058;

final class TrackInfoFallbackTask implements Runnable {
	final Audio490953 owner;
	final AudioItem item;

	TrackInfoFallbackTask(Audio490953 activity, AudioItem item) {
		super();
		this.owner = activity;
		this.item = item;
	}

	public final void run() {
		this.owner.removeDialog(3);
		this.owner.metadataTask = null;
		this.owner.pendingTrackItem = null;
		this.owner.trackInfoTitle = this.item.title;
		// Fields the item cannot supply are blanked so values from an earlier track do not show.
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
