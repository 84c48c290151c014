/*
 * Fills the owner's track info fields from metadata loaded for one audio item, then swaps dialog 3
 * for dialog 2 and clears the pending task and item.
 */
package com.mivorio.dev710560.app899058;

final class Audio490939TrackInfoCallback implements TrackInfoCallback {
	final Audio490939 owner;
	final AudioItem item;
	
	Audio490939TrackInfoCallback(Audio490939 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(AudioInfo trackInfo) {
		owner.removeDialog(3);
		owner.pendingInfoTask = null;
		
		final AudioItem ai = item;
		final AudioInfo fi = trackInfo;
		
		owner.trackInfoTitle = ai.title;
		// A null result still shows the dialog, with empty artist, album and year rather than
		// values left from an earlier track.
		if (fi != null) {
			owner.trackInfoArtist = fi.artist;
			owner.trackInfoAlbum = fi.album;
			owner.trackInfoYear = fi.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The shoutcast field is always blank on this path.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = ai.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingItem = null;
		owner.showDialog(2);
	}
}
