/*
 * Receives loaded track info for an item and puts it into Audio490959's track-info fields. The
 * title and description come from the item, and the artist, album and year come from the info. It
 * then clears the pending task and item, resets the scroll, removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev710560.app899058;

final class Audio490959TrackInfoCallback implements TrackInfoCallback
{
    final Audio490959 audio;
    final AudioItem item;

    Audio490959TrackInfoCallback(Audio490959 _audio, AudioItem _item)
	{
		audio = _audio;
		item = _item;
	}

    @Override
    public final void onTrackInfoLoaded(AudioInfo trackinfo)
    {
		audio.removeDialog(3);
		audio.pendingTask = null;
		audio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with empty artist, album and year.
		if (trackinfo != null)
		{
		    audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
        	audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.pendingItem = null;
		audio.showDialog(2);
	}
}
