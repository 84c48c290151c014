/*
 * Passes results of a FetchArtInfoTask to Audio490959. Loaded info goes to
 * showTrackInfoDialogAsync for the given item. Of the error codes, only ERROR_NOT_A_STATION and
 * ERROR_UNPARSABLE record the URL in lastFailedUrl; all others are ignored.
 */
package com.mivorio.dev710560.app899058;

final class Audio490959DownloadListener implements FetchArtInfoTask.DownloadListener2
{
    final Audio490959 audio;
    final AudioItem item;

    Audio490959DownloadListener(Audio490959 _audio, AudioItem _item)
	{
		audio = _audio;
		item = _item;
	}

    @Override
    public final void onInfoLoaded(ShoutcastInfo shoutcastinfo)
    {
		audio.showTrackInfoDialogAsync(item, shoutcastinfo);
	}

    @Override
    public final void onError(String url, int code)
    {
		if (code == FetchArtInfoTask.ERROR_NOT_A_STATION || code == FetchArtInfoTask.ERROR_UNPARSABLE)
			audio.lastFailedUrl = url;
	}
}
