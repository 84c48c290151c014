/*
 * A download listener that forwards fetched station info to owner.showTrackInfo together with the
 * item.
 */
package com.mivorio.dev710560.app899058;

final class TrackInfoDownloadListener implements FetchArtInfoTask.DownloadListener2
{
	final Audio490941 owner;
    final AudioItem item;

    TrackInfoDownloadListener(Audio490941 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo info)
    {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        // Only these two codes keep the returned HTML; other errors leave lastBadHtml unchanged.
        if(errorCode == FetchArtInfoTask.ERROR_NOT_A_STATION || errorCode == FetchArtInfoTask.ERROR_UNPARSABLE)
            owner.lastBadHtml = html;
    }
}
