/*
 * Runnable that closes the loading dialog (id 3) and opens the track info dialog (id 2), showing
 * only the item's title and description with all other track fields blanked.
 */
package com.mivorio.dev710560.app899058;

final class ShowBlankTrackInfo implements Runnable {
	
	final Audio490946 activity;
	final AudioItem item;
	
	ShowBlankTrackInfo(Audio490946 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
    	// loading dialog
    	activity.removeDialog(3);
    	// Clearing these marks the metadata lookup as finished, so nothing is left pending.
    	activity.metadataTask = null;
    	activity.pendingItem = null;
    	activity.trackTitle = item.title;
    	activity.trackArtist = "";
    	activity.trackAlbum = "";
    	activity.trackYear = "";
    	activity.trackShoutcast = "";
    	activity.trackDescription = item.description;
    	activity.trackInfoScrollY = 0;
    	activity.showingTrackInfo = true;
    	// track info dialog
    	activity.showDialog(2);
	}

}
