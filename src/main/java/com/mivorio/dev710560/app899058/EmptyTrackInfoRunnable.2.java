package com.mivorio.dev710560.app899058;

/**
 * Same result as a null lookup in TrackInfoLoadedCallback, except the buttons are set up before
 * the fields are filled, not after.
 */
final class EmptyTrackInfoRunnable implements Runnable
{
	final Audio490958 activity;
	final AudioItem item;
	
	EmptyTrackInfoRunnable(Audio490958 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.activity.removeDialog(3);
		this.activity.loadTopAlbumArt();
		this.activity.setupTrackInfoButtons();
		this.activity.trackTitle = item.title;
		this.activity.trackArtist = "";
		this.activity.trackAlbum = "";
		this.activity.trackYear = "";
		this.activity.trackShoutcast = "";
		this.activity.trackDescription = item.description;
		this.activity.updateTrackInfoValues();
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}

}
