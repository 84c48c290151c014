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
    public final void onError(String s, int i)
    {
		// Only failure codes -3 and -1 record the URL; other codes leave lastFailedUrl unchanged.
		if (i == -3 || i == -1)
			audio.lastFailedUrl = s;
	}
}
