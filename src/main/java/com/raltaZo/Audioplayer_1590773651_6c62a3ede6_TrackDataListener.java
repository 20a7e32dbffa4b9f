package com.raltaZo;

final class Audioplayer_1590773651_6c62a3ede6_TrackDataListener implements TrackDataDownloader.DownloadListener
{
    final Audioplayer_1590773651_6c62a3ede6 player;
    final AudioItem item;

    Audioplayer_1590773651_6c62a3ede6_TrackDataListener(Audioplayer_1590773651_6c62a3ede6 audioplayer_1590773651_6c62a3ede, AudioItem audioitem1) {
        player = audioplayer_1590773651_6c62a3ede;
        item = audioitem1;
    }

    @Override
    public final void onTrackDataLoaded(TrackData result) {
        player.handleLoadResult(item, result);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 record the message; other codes are ignored. Each new message
        // overwrites the last.
        if (i == -3 || i == -1) {
            player.lastErrorMessage = s;
        }
    }

}
