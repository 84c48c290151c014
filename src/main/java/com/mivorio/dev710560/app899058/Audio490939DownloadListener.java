/*
 * Passes station info fetched for one audio item to the owning screen, and keeps the raw HTML when
 * fetching fails in certain ways.
 */
package com.mivorio.dev710560.app899058;

final class Audio490939DownloadListener implements FetchArtInfoTask.DownloadListener2 {
	final Audio490939 owner;
	final AudioItem item;
	
	Audio490939DownloadListener(Audio490939 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onInfoLoaded(ShoutcastInfo Info) {
		owner.showTrackInfo(item, Info);
	}

	@Override
	public final void onError(String html, int mode) {
		// Other error modes are dropped; each matching error overwrites lastBadHtml, so it holds
		// only the latest one.
		if (mode == FetchArtInfoTask.ERROR_NOT_A_STATION || mode == FetchArtInfoTask.ERROR_UNPARSABLE) {
			owner.lastBadHtml = html;
		}
	}
}
