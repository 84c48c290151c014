package com.mivorio.dev710560.app899058;

final class TrackInfoDownloadListener implements MetadataTask.DownloadListener2 {
    final Audio490945 owner;
    final AudioItem item;

    TrackInfoDownloadListener(Audio490945 activity, AudioItem item) {
        owner = activity;
        this.item = item;
    }

    @Override
    public final void onInfoDownloaded(ShoutcastInfo info) {
        Audio490945.showTrackInfo(owner, item, info);
    }

    @Override
    public final void onDownloadFailed(String html, int reason) {
        // keep the returned page for these two failure codes
        if (reason == -3 || reason == -1) {
            owner.lastBadHtml = html;
        }
    }
}
