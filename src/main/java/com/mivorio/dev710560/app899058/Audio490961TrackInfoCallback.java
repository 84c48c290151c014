/*
 * Receives looked-up track details for one AudioItem and shows them. It removes dialog 3, clears
 * the metadata task and pending item, and takes the title and description from the item and the
 * artist, album and year from the AudioInfo. It then shows dialog 2 with the shoutcast field blank
 * and scroll reset to 0.
 */
package com.mivorio.dev710560.app899058;

final class Audio490961TrackInfoCallback implements TrackInfoCallback {
	
	final Audio490961 audio;
	final AudioItem item;
	
	Audio490961TrackInfoCallback(final Audio490961 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
    @Override
    public final void onTrackInfoLoaded(AudioInfo trackInfo) {
        audio.removeDialog(3);
        audio.metadataTask = null;
        audio.trackInfoTitle = item.title;
        // A null result is shown like a plain track, with blank artist, album and year.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingItem = null;
        audio.showDialog(2);
    }
}
