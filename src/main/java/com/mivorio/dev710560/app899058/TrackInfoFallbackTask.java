package com.mivorio.dev710560.app899058;

final class TrackInfoFallbackTask implements Runnable {
	final Audio490953 this$0;
	final AudioItem val$a;

	TrackInfoFallbackTask(Audio490953 activity, AudioItem item) {
		super();
		this.this$0 = activity;
		this.val$a = item;
	}

	/**
	 * Shows the info dialog with only the item's own title and description when no track data is
	 * available.
	 */
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.metadataTask = null;
		this.this$0.pendingTrackItem = null;
		this.this$0.trackInfoTitle = this.val$a.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$a.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
