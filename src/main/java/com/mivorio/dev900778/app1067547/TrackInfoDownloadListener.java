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
	public final void onStatus(String uri, int status) {
		// Only these two statuses keep the uri on the owner. Any other status leaves
		// lastFailedStreamUri as it was.
		if (status == DownloadHelper.STATUS_UNREACHABLE || status == DownloadHelper.STATUS_BAD_HTML) {
			owner.lastFailedStreamUri = uri;
		}
	}
}
