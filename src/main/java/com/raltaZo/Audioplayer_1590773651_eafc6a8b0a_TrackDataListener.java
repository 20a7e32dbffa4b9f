package com.raltaZo;

/**
 * A <code>DownloadListener</code> that hands downloaded track data to the owner.
 */
final class Audioplayer_1590773651_eafc6a8b0a_TrackDataListener implements TrackDataDownloader.DownloadListener {
	Audioplayer_1590773651_eafc6a8b0a_TrackDataListener(Audioplayer_1590773651_eafc6a8b0a owner,
			AudioItem audioItem)
	{
		this.audioItem = audioItem;
		this.owner = owner;
	}

	/* (non-Javadoc)
	 * @see com.raltaZo.TrackDataDownloader.DownloadListener#onTrackDataLoaded(com.raltaZo.TrackData)
	 */
	@Override
	public void onTrackDataLoaded(TrackData trackData) {
		owner.handleLoadResult(audioItem, trackData);
	}

	/* (non-Javadoc)
	 * @see com.raltaZo.TrackDataDownloader.DownloadListener#onError(java.lang.String, int)
	 */
	@Override
	public void onError(final String msg, int errorCode) {
		// Only ERROR_NOT_FOUND and ERROR_UNREADABLE record the message in downloadError; any
		// other code is ignored.
		if ((errorCode == TrackDataDownloader.ERROR_NOT_FOUND) ||
				(errorCode == TrackDataDownloader.ERROR_UNREADABLE)) {
			owner.downloadError = msg;
		}
	}

	// instance vars
	// =============
	final Audioplayer_1590773651_eafc6a8b0a owner;
	final AudioItem audioItem;
}
