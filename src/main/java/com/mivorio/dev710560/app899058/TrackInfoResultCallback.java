/*
 * Callback that fills the activity's track fields from looked-up metadata, closes the loading
 * dialog (id 3) and opens the track info dialog (id 2).
 */
package com.mivorio.dev710560.app899058;

final class TrackInfoResultCallback implements TrackInfoCallback {
	
	final Audio490946 activity;
	final AudioItem item;

	TrackInfoResultCallback(Audio490946 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(AudioInfo info) {
    	// loading dialog
    	activity.removeDialog(3);
    	activity.metadataTask = null;
    	activity.trackTitle = item.title;
    	// A null result means the lookup found nothing; artist, album and year are then blanked
    	// rather than keeping values from the last track.
    	if (info != null) {
    		activity.trackArtist = info.artist;
    		activity.trackAlbum = info.album;
    		activity.trackYear = info.year;
    	}
    	else {
    		activity.trackArtist = "";
    		activity.trackAlbum = "";
    		activity.trackYear = "";
    	}
    	activity.trackShoutcast = "";
    	activity.trackDescription = item.description;
    	activity.trackInfoScrollY = 0;
    	activity.showingTrackInfo = true;
    	activity.pendingItem = null;
    	// track info dialog
    	activity.showDialog(2);

	}

}
