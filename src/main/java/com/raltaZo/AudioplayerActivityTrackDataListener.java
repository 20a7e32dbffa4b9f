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
		// Only codes -3 and -1 record the message; other error codes are ignored.
		if(errorCode == -3 || errorCode == -1)
			activity.errorMessage = location;
	}
}
