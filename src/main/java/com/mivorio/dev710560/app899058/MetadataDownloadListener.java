/*
 * Forwards a FetchArtInfoTask result to the activity, showing loaded info for the item.
 */
package com.mivorio.dev710560.app899058;

final class MetadataDownloadListener implements FetchArtInfoTask.DownloadListener2 {
    final Audio490944 activity;
    final AudioItem item;

    MetadataDownloadListener(Audio490944 activity_490944, AudioItem item) {
        this.activity = activity_490944;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo info) {
        activity.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String error, int status) {
        // Only the not-a-station and unparsable errors keep the error text in lastBadHtml; any
        // other error is ignored.
        if (status == FetchArtInfoTask.ERROR_NOT_A_STATION || status == FetchArtInfoTask.ERROR_UNPARSABLE)
            activity.lastBadHtml = error;
    }
}
