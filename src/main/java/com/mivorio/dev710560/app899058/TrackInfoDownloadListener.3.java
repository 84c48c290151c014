package com.mivorio.dev710560.app899058;

/**
 * Routes metadata download results for one item back to the activity.
 */
final class TrackInfoDownloadListener implements MetadataTask.DownloadListener2 {

	final Audio490946 activity;
	final AudioItem item;
	
	TrackInfoDownloadListener(Audio490946 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onShoutcastInfo(ShoutcastInfo shoutcast) {
		activity.showTrackInfo(item,shoutcast);
	}

	@Override
	public final void onResponse(String html, int responseCode) {
    	// Only response codes -3 and -1 keep the returned body on the activity.
    	if ((responseCode == -3) || (responseCode == -1)) {
    		activity.lastBadHtml = html;
    	}
	}

}
