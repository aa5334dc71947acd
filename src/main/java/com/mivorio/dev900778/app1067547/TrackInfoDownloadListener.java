package com.mivorio.dev900778.app1067547;

final class TrackInfoDownloadListener implements DownloadHelper.DownloadListener {
	private final Audio620214 owner;
	private final AudioItem item;

	TrackInfoDownloadListener(Audio620214 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult loadResult) {
		owner.showTrackInfo(item, loadResult);
	}

	@Override
	public final void onStatus(String html, int status) {
		// Only statuses -3 and -1 keep the html on the owner. Any other status leaves lastHtml as
		// it was.
		if (status == -3 || status == -1) {
			owner.lastHtml = html;
		}
	}
}
