package com.mivorio.dev710560.app899058;

/**
 * Fills the track info fields from a lookup result and shows dialog 2 after closing dialog 3.
 */
final class TrackInfoLoadListener
		implements TrackInfoCallback {
	final Audio490940 outer;
	final AudioItem item;

	TrackInfoLoadListener(Audio490940 audio, AudioItem item) {
		this.outer = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.clearTrackInfoState();

		outer.trackInfoTitle = item.title;
		// A null result still shows the dialog, with blank artist, album and year.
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

		outer.updateTrackInfoViews();

		outer.showingTrackInfo = true;

		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}
}
