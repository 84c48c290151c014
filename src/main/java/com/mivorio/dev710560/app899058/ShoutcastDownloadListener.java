/*
 * Passes the results of a FetchArtInfoTask for one AudioItem to its Audio490942 owner: loaded info
 * is posted as track info, and the message for two error codes is stored on the owner.
 */
package com.mivorio.dev710560.app899058;

final class ShoutcastDownloadListener implements FetchArtInfoTask.DownloadListener2{
	final Audio490942 owner;
	final AudioItem item;

	ShoutcastDownloadListener(Audio490942 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(ShoutcastInfo info)
	{
		owner.postTrackInfo(item, info);
	}

	//Keeps the message for the codes -3 and -1
	@Override
	public final void onError(String message, int actionCode) {
		if (actionCode == FetchArtInfoTask.ERROR_NOT_A_STATION
				|| actionCode == FetchArtInfoTask.ERROR_UNPARSABLE)
			owner.lastBadHtml = message;
	}
}
