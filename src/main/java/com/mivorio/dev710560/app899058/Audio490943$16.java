package com.mivorio.dev710560.app899058;

final class Audio490943$16
	implements MetadataTask.DownloadListener2
{
	Audio490943$16(Audio490943 audio490943, AudioItem audioitem)
	{
		owner = audio490943;
		item = audioitem;
	}

	@Override
	public final void onResolveError(String s, int i)
	{
		if (i == -3 || i == -1)
		{
			owner.lastBadHtml = s;
		}
	}

	@Override
	public final void onResolved(ShoutcastInfo shoutcastinfo)
	{
		owner.onTrackInfoLoaded(item, shoutcastinfo);
	}

	final AudioItem item;
	final Audio490943 owner;
}
