/*
 * Once track info arrives, clears pendingTask, closes dialog 3, fills the Audio490940 fields that
 * dialog 2 uses and then shows it. A null result blanks artist, album and year. Title and
 * description always come from the item.
 */
package com.mivorio.dev710560.app899058;

final class TrackInfoLoadListener
		implements TrackInfoCallback {
	final Audio490940 outer;
	final AudioItem item;

	TrackInfoLoadListener(Audio490940 audio, AudioItem item) {
		this.outer = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(AudioInfo trackInfo) {
		outer.removeDialog(3);
		outer.pendingTask = null;

		outer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		outer.trackInfoScrollY = 0;

		outer.showingTrackInfo = true;

		outer.trackInfoItem = null;
		outer.showDialog(2);
	}
}
