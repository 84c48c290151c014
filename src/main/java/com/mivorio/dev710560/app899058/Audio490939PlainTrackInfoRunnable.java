/*
 * Shows the track info dialog for one item using only its title and description, after clearing
 * the progress dialog and the pending request.
 */
package com.mivorio.dev710560.app899058;

final class Audio490939PlainTrackInfoRunnable implements Runnable {
	final Audio490939 owner;
	final AudioItem item;
	
	Audio490939PlainTrackInfoRunnable(Audio490939 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		final Audio490939 owner = this.owner;
		
		// Dialog 3 is removed before dialog 2 is shown, so both are never open together.
		owner.removeDialog(3);
		owner.pendingInfoTask = null;
		
		owner.pendingItem = null;
		
		owner.trackInfoTitle = item.title;
		// The metadata fields are blanked so that values from an earlier track do not show.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
