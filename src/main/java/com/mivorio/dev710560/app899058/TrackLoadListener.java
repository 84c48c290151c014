/*
 * Passes a FetchArtInfoTask result to Audio490940, sending loaded station info to showTrackInfo
 * with the item. For errors, only the not-a-station and unparsable codes record lastFailedUrl;
 * other codes are ignored.
 */
package com.mivorio.dev710560.app899058;

final class TrackLoadListener implements FetchArtInfoTask.DownloadListener2 {

	final Audio490940 outer;
	final AudioItem item;

	TrackLoadListener(Audio490940 audio, AudioItem audioItem) {
		this.outer = audio;
		this.item = audioItem;
	}

	@Override
	public final void onInfoLoaded(ShoutcastInfo shoutcastInfo) {
		this.outer.showTrackInfo(this.item, shoutcastInfo);

	}

	@Override
	public final void onError(String lastFailedUrl, int errorCode) {
		if (errorCode == FetchArtInfoTask.ERROR_NOT_A_STATION || errorCode == FetchArtInfoTask.ERROR_UNPARSABLE)
			this.outer.lastFailedUrl = lastFailedUrl;
	}
}
