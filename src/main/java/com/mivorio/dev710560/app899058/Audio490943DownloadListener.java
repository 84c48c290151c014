/*
 * Forwards shoutcast info fetched for one audio item to its Audio490943 owner, and records the URL
 * of a response that wasn't a station or was unparsable as the owner's lastBadHtml; other error
 * codes are ignored.
 */
package com.mivorio.dev710560.app899058;

final class Audio490943DownloadListener
	implements FetchArtInfoTask.DownloadListener2
{
	Audio490943DownloadListener(Audio490943 audio490943, AudioItem audioitem)
	{
		owner = audio490943;
		item = audioitem;
	}

	@Override
	public final void onError(String url, int code)
	{
		if (code == FetchArtInfoTask.ERROR_NOT_A_STATION || code == FetchArtInfoTask.ERROR_UNPARSABLE)
		{
			owner.lastBadHtml = url;
		}
	}

	@Override
	public final void onInfoLoaded(ShoutcastInfo shoutcastinfo)
	{
		owner.onTrackInfoLoaded(item, shoutcastinfo);
	}

	final AudioItem item;
	final Audio490943 owner;
}
