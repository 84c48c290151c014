/*
 * Shows track info for an item using only its title and description. It removes dialog 3, clears
 * the pending metadata task and item, blanks the artist, album, year and shoutcast fields, and
 * resets the scroll position to 0 before showing dialog 2.
 */
package com.mivorio.dev710560.app899058;

final class Audio490961PlainTrackInfoRunnable implements Runnable {
	
	final Audio490961 audio;
	final AudioItem item;
	
	Audio490961PlainTrackInfoRunnable(final Audio490961 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
        audio.removeDialog(3);
        audio.metadataTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
