package com.mivorio.dev710560.app899058;

/**
 * Fills the owner's info fields from the loaded track data, then swaps dialog 3 for dialog 2.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {

	final Audio490956 owner;
	final AudioItem item;
	
	TrackInfoLoadedCallback(final Audio490956 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.clearTrackInfoStatus();
		owner.infoItemTitle = item.title;
		if (trackInfo != null) {
			owner.infoArtist = trackInfo.artist;
			owner.infoTitle = trackInfo.title;
			owner.infoAlbum = trackInfo.album;
		} else {
			// Empty strings instead of null so the dialog shows blank fields when no track data
			// arrived.
			owner.infoArtist = "";
    		owner.infoTitle = "";
    		owner.infoAlbum = "";
		}
		owner.infoComment = "";
		owner.infoUrl = item.url;
		
		owner.updateTrackInfoDialog();
		
		// Set before showDialog so the dialog code sees a completed request.
		owner.trackInfoRequested = true;
		owner.stopTrackInfoLoading();
		
		owner.showDialog(2);
	}
}
