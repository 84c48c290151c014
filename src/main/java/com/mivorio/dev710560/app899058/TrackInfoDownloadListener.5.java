package com.mivorio.dev710560.app899058;

/**
 * Forwards metadata download results to the activity for one item.
 */
final class TrackInfoDownloadListener implements MetadataTask.DownloadListener2 {
	final Audio490953 this$0;
	final AudioItem val$a;

	TrackInfoDownloadListener(Audio490953 activity, AudioItem item) {
		super();
		this.this$0 = activity;
		this.val$a = item;
	}

	public final void a(ShoutcastInfo info) {
		this.this$0.showTrackInfo(this.val$a, info);
	}

	public final void a(String html, int errorCode) {
		// Only error codes -3 and -1 keep the returned HTML; other errors are ignored.
		if (errorCode == -3 || errorCode == -1) {
			this.this$0.lastBadHtml = html;
		}
	}
}
