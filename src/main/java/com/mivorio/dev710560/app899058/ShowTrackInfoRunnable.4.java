package com.mivorio.dev710560.app899058;

/**
 * Fallback that shows the info dialog with only the item title and URL, with no fetched metadata.
 */
final class ShowTrackInfoRunnable implements Runnable {

	final Audio490956 owner;
	final AudioItem item;
	
	ShowTrackInfoRunnable(final Audio490956 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public void run() {
		owner.removeDialog(3);
		owner.clearTrackInfoStatus();
		// Unlike TrackInfoLoadedCallback, loading is stopped before the fields are changed.
		owner.stopTrackInfoLoading();
		owner.infoItemTitle = item.title;
		owner.infoArtist = "";
		owner.infoTitle = "";
		owner.infoAlbum = "";
		owner.infoComment = "";
		owner.infoUrl = item.url;
		owner.updateTrackInfoDialog();
		
		owner.trackInfoRequested = true;
		
		owner.showDialog(2);
	}
}
