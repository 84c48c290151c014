package com.mivorio.dev710560.app899058;

final class Audio490959$18
	implements Runnable
{

	final Audio490959 audio;
    final AudioItem item;

    Audio490959$18(Audio490959 _audio, AudioItem _item)
	{
		audio = _audio;
		item = _item;
	}

	/**
	 * Same result as a null track info in the callback, with the same fields cleared before dialog
	 * 2 opens.
	 */
	@Override
	public final void run() 
	{
		audio.removeDialog(3);
		Audio490959.access$5300(audio);
		Audio490959.access$5500(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio490959.access$5100(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
