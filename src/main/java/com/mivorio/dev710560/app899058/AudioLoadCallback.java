/*
 * Passes the result of a track-info fetch for one item back to its owner: loaded info is shown,
 * and for two error codes the failing URL is stored in lastBadHtml.
 */
package com.mivorio.dev710560.app899058;

// Listener for the result of loading track info for an item.
final class AudioLoadCallback implements FetchArtInfoTask.DownloadListener2 {
	final Audio490955 owner;
	final AudioItem item;

	AudioLoadCallback(Audio490955 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onInfoLoaded(ShoutcastInfo info) {
		this.owner.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int statusCode) {
		if (statusCode == FetchArtInfoTask.ERROR_NOT_A_STATION || statusCode == FetchArtInfoTask.ERROR_UNPARSABLE) {
			this.owner.lastBadHtml  = url;
		}
	}
}
