package com.raltaZo;

final class Audioplayer_1590773651_6c62a3ede6_TrackDataListener implements TrackDataDownloader.DownloadListener
{
    final Audioplayer_1590773651_6c62a3ede6 player;
    final AudioItem item;

    Audioplayer_1590773651_6c62a3ede6_TrackDataListener(Audioplayer_1590773651_6c62a3ede6 screen, AudioItem audioItem) {
        player = screen;
        item = audioItem;
    }

    @Override
    public final void onTrackDataLoaded(TrackData trackData) {
        player.handleLoadResult(item, trackData);
    }

    @Override
    public final void onError(String location, int errorCode) {
        // Only ERROR_NOT_FOUND and ERROR_UNREADABLE record the message; other codes are ignored.
        // Each new message overwrites the last.
        if (errorCode == TrackDataDownloader.ERROR_NOT_FOUND || errorCode == TrackDataDownloader.ERROR_UNREADABLE) {
            player.lastErrorMessage = location;
        }
    }

}
