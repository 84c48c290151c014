package com.mivorio.dev710560.app899058;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio490955 this$0;
	final AudioItem val$item;

	ShowTrackInfoRunnable(Audio490955 this$0, AudioItem item) {
		this.this$0 = this$0;
		val$item = item;
	}

	@Override
	public final void run() {
		// Shows the item's own title and description with all looked-up fields blank.
		this.this$0.removeDialog(3);
		Audio490955.access$5300(this.this$0);
		Audio490955.access$5500(this.this$0);
		this.this$0.trackInfoTitle = val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = val$item.description;
		Audio490955.access$5100(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
