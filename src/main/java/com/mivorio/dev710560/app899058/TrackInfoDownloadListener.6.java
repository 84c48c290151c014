package com.mivorio.dev710560.app899058;

/**
 * Sends Shoutcast metadata results back to the owning screen for one audio item.
 */
final class TrackInfoDownloadListener implements MetadataTask.DownloadListener2 {

	final Audio490956 owner;
	final AudioItem item;
	
	TrackInfoDownloadListener(final Audio490956 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public void onInfoDownloaded(ShoutcastInfo shoutcastInfo) {
		owner.showShoutcastInfo(item, shoutcastInfo);
	}
	
	@Override
	public void onDownloadFailed(String url, int httpError) {
		// remember the URL only for these two error codes
    	if ((httpError == -3) || (httpError == -1)) {
    		owner.failedInfoUrl = url;
    	}
	}
}
