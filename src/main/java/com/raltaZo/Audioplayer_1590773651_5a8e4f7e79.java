/*
 * Points the base screen at Audioplayer_1590773651_5a8e4f7e79_PlaylistManager, using its
 * shared-playlist accessors, and at this screen's track info pieces, which the base creates in
 * showTrackInfo and handleLoadResult.
 */
package com.raltaZo;

import android.content.Intent;

/**
 * The audio player screen of the 5a8e4f7e79 playlist.
 */
public class Audioplayer_1590773651_5a8e4f7e79 extends AudioplayerActivity {

    /**
     * This screen's info fields; in the dialog text, year and description take the places of genre
     * and path.
     */
    String failedTrackDataFileName;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    String trackDescription;
    boolean trackInfoShown;

    @Override
    String getActionPrefix() {
        return Audioplayer_1590773651_5a8e4f7e79_PlaylistManager.getActionPrefix();
    }

    @Override
    Class<?> getPlaylistService() {
        return Audioplayer_1590773651_5a8e4f7e79_PlaylistManager.class;
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1590773651_5a8e4f7e79_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1590773651_5a8e4f7e79_PlaylistManager.getSharedPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audioplayer_1590773651_5a8e4f7e79_PlaylistManager.setSharedPlaylist(playlist);
    }

    @Override
    TrackDataDownloader.DownloadListener createTrackDataListener(AudioItem item) {
        return new AudioItemDataListener(this, item);
    }

    @Override
    TrackDetailsCallback createTrackDetailsCallback(AudioItem item) {
        return new AudioItemTrackDetailsCallback(this, item);
    }

    @Override
    Runnable createTrackInfoFallback(AudioItem item) {
        return new AudioItemFallbackRunnable(this, item);
    }

    @Override
    Runnable createTrackInfoFailed() {
        return new TrackDetailsFailedRunnable(this);
    }

    /**
     * Takes the base's path: null data leads to the failure toast, and other data leads to the
     * details callback on the UI thread.
     */
    void onTrackDataReceived(AudioItem item, TrackData data) {
        handleLoadResult(item, data);
    }

    void onTrackInfoCheckDone() {
        stopTrackInfoLookup();
    }

    void updateTrackInfo() {
        // Example: title Intro, an empty artist, album Live, year 1999, and a null comment and
        // description give Intro, Live and 1999 on three lines.
        trackInfoText = lines(trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackDescription);
    }

    void updatePlayerViews() {
        // Only discards the cached dialog 2; no view is updated here.
        resetTrackInfoDialog();
    }
}
