package com.mivorio.dev710560.app899058;

/**
 * Fills the activity's track-info fields from the lookup result and shows dialog 2 in place of
 * dialog 3.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback
{
	final Audio490958 activity;
	final AudioItem item;
	
	TrackInfoLoadedCallback(Audio490958 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.activity.removeDialog(3);
		this.activity.loadTopAlbumArt();
		this.activity.trackTitle = this.item.title;
		if(trackInfo != null)
		{
			this.activity.trackArtist = trackInfo.artist;
			this.activity.trackAlbum = trackInfo.album;
			this.activity.trackYear = trackInfo.year;
		}
		else
		{
			// With no lookup result, the fields are blanked so values from a previous track are
			// not shown.
			this.activity.trackArtist = "";
			this.activity.trackAlbum = "";
			this.activity.trackYear = "";
		}
		this.activity.trackShoutcast = "";
		this.activity.trackDescription = this.item.description;
		this.activity.updateTrackInfoValues();
		this.activity.showingTrackInfo = true;
		this.activity.setupTrackInfoButtons();
		this.activity.showDialog(2);
	}

}
