/*
 * Passes one track's TrackDataDownloader results back to the base audio player screen. Loaded data
 * goes to handleLoadResult, and the two listed error codes store the failing location in
 * errorMessage.
 */
package com.raltaZo;

final class AudioplayerActivityTrackDataListener implements TrackDataDownloader.DownloadListener {

	final AudioplayerActivity activity;
	final AudioItem item;

	AudioplayerActivityTrackDataListener(AudioplayerActivity screen, AudioItem audioItem) {
		activity = screen;
		item = audioItem;
	}

	@Override
	public final void onTrackDataLoaded(TrackData trackData) {
		activity.handleLoadResult(item, trackData);
	}

	@Override
	public final void onError(String location, int errorCode) {
		// Only ERROR_NOT_FOUND and ERROR_UNREADABLE record the message; other error codes are
		// ignored.
		if(errorCode == TrackDataDownloader.ERROR_NOT_FOUND || errorCode == TrackDataDownloader.ERROR_UNREADABLE)
			activity.errorMessage = location;
	}
}
