package com.raltaZo;

final class AudioplayerActivityTrackDataListener implements TrackDataDownloader.DownloadListener {

	final AudioplayerActivity activity;
	final AudioItem item;

	AudioplayerActivityTrackDataListener(AudioplayerActivity this$0, AudioItem audioItem) {
		activity = this$0;
		item = audioItem;
	}

	@Override
	public final void onTrackDataLoaded(TrackData loadResult1) {
		activity.handleLoadResult(item, loadResult1);
	}

	@Override
	public final void onError(String s, int i) {
		// Only codes -3 and -1 record the message; other error codes are ignored.
		if(i == -3 || i == -1)
			activity.errorMessage = s;
	}
}
