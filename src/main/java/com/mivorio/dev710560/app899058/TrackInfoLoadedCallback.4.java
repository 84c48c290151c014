package com.mivorio.dev710560.app899058;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio490955 this$0;
	final AudioItem val$item;

	TrackInfoLoadedCallback(Audio490955 this$0, AudioItem item) {
		this.this$0 = this$0;
		val$item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Removes dialog 3 before showing dialog 2 with the loaded details.
		this.this$0.removeDialog(3);
		Audio490955.access$5300(this.this$0);
		this.this$0.trackInfoTitle = val$item.title;
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = val$item.description;
		Audio490955.access$5100(this.this$0);
		this.this$0.showingTrackInfo = true;
		Audio490955.access$5500(this.this$0);
		this.this$0.showDialog(2);
	}
}
