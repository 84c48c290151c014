package com.mivorio.dev710560.app899058;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio490953 this$0;
    final AudioItem val$a;

	TrackInfoLoadedCallback(Audio490953 activity, AudioItem item) {
		this.this$0 = activity;
		this.val$a = item;
	}

	/**
	 * A null track still opens the info view, with artist, album and year left blank.
	 */
	public final void a(TrackInfo track) {
		// Dialog 3 is closed before the info dialog, 2, is shown.
		this.this$0.removeDialog(3);
		Audio490953.resetTrackInfoState(this.this$0);
		this.this$0.trackInfoTitle = this.val$a.title;
		if (track != null){
			this.this$0.trackInfoArtist = track.artist;
			this.this$0.trackInfoAlbum = track.album;
			this.this$0.trackInfoYear = track.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$a.description;
		Audio490953.refreshTrackInfoView(this.this$0);
		this.this$0.showingTrackInfo = true;
		// This runs after refresh here, while TrackInfoFallbackTask runs it before setting fields;
		// keep the order each one uses.
		Audio490953.prepareTrackInfo(this.this$0);
		this.this$0.showDialog(2);
	}
}
