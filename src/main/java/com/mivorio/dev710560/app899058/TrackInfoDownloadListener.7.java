package com.mivorio.dev710560.app899058;

final class TrackInfoDownloadListener implements ShoutcastInfoLoader.DownloadListener2
{
	final Audio490958 activity;
	final AudioItem item;
	
	TrackInfoDownloadListener(Audio490958 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(ShoutcastInfo shoutcastInfo)
	{
		this.activity.loadTrackInfo(this.item, shoutcastInfo);
	}

	@Override
	public final void onLoadError(String html, int errorCode)
	{
		// Only these two error codes keep the response HTML on the activity; all other errors are
		// dropped here.
		if(errorCode == -3 || errorCode == -1)
		{
			this.activity.lastBadHtml = html;
		}
	}
}
