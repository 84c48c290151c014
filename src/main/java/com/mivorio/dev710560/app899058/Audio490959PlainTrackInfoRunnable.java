/*
 * Fills Audio490959's track-info fields from the item alone: the title and description are taken
 * from it, and artist, album, year and shoutcast are cleared. It then resets the scroll position
 * and clears the pending task and item. Finally it removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev710560.app899058;

final class Audio490959PlainTrackInfoRunnable
	implements Runnable
{

	final Audio490959 audio;
    final AudioItem item;

    Audio490959PlainTrackInfoRunnable(Audio490959 _audio, AudioItem _item)
	{
		audio = _audio;
		item = _item;
	}

	@Override
	public final void run() 
	{
		audio.removeDialog(3);
		audio.pendingTask = null;
		audio.pendingItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
