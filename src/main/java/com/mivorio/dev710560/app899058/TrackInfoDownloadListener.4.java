package com.mivorio.dev710560.app899058;

final class TrackInfoDownloadListener implements ShoutcastInfoDownloader.DownloadListener2
{
    final Audio490948 owner;
    final AudioItem item;

    TrackInfoDownloadListener(Audio490948 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onDownloaded(ShoutcastInfo result)
    {
        Audio490948.access$3300(owner, item, result);
    }

    @Override
    public final void onError(String response, int error)
    {
        // Only errors -3 and -1 keep the response body; other errors are dropped.
        if (error == -3 || error == -1)
        {
            // Keeps the raw response on the owner for later use.
            owner.lastBadHtml = response;
        }
    }
}
