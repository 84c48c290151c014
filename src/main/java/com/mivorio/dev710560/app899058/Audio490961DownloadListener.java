/*
 * Passes the results of a FetchArtInfoTask request for one AudioItem on to its Audio490961. Loaded
 * station info is shown for that item, and the message of a not-a-station or unparsable error is
 * kept in lastErrorHtml.
 */
package com.mivorio.dev710560.app899058;

final class Audio490961DownloadListener implements FetchArtInfoTask.DownloadListener2 {
	
	final Audio490961 audio;
	final AudioItem item;
	
	Audio490961DownloadListener(final Audio490961 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
    @Override
    public final void onInfoLoaded(ShoutcastInfo info) {
        audio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String errMsg, int errCode) {
        // Any other error code is dropped with no effect.
        if (errCode == FetchArtInfoTask.ERROR_NOT_A_STATION || errCode == FetchArtInfoTask.ERROR_UNPARSABLE) {
            audio.lastErrorHtml = errMsg;
        }
    }
}
