/*
 * Points the base screen at Audioplayer_1590773651_2f00e6f310_PlaylistManager, using its
 * loaded-playlist accessors, and at this screen's own track info pieces. The base's onCreate,
 * receiver and showTrackInfo call these overrides, and the playlist file is named after this
 * class.
 */
package com.raltaZo;

import android.content.Intent;

/**
 * The audio player screen of the 2f00e6f310 playlist.
 */
public class Audioplayer_1590773651_2f00e6f310 extends AudioplayerActivity {

    /**
     * This screen's own info fields. updateTrackInfoViews joins the non-empty ones, in declaration
     * order and leaving out the error message, into trackInfoText.
     */
    String trackInfoErrorMessage;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoGenre;
    String trackInfoComment;
    String trackInfoLocation;
    boolean showingTrackInfo;

    @Override
    String getActionPrefix() {
        return Audioplayer_1590773651_2f00e6f310_PlaylistManager.getActionPrefix();
    }

    @Override
    Class<?> getPlaylistService() {
        return Audioplayer_1590773651_2f00e6f310_PlaylistManager.class;
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1590773651_2f00e6f310_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1590773651_2f00e6f310_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audioplayer_1590773651_2f00e6f310_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    TrackDataDownloader.DownloadListener createTrackDataListener(AudioItem item) {
        return new TrackDataListener(this, item);
    }

    @Override
    TrackDetailsCallback createTrackDetailsCallback(AudioItem item) {
        return new TrackDetailsLoadedCallback(this, item);
    }

    @Override
    Runnable createTrackInfoFallback(AudioItem item) {
        return new ShowTrackDetailsTask(this, item);
    }

    @Override
    Runnable createTrackInfoFailed() {
        return new TrackInfoFailedTask(this);
    }

    /**
     * Goes through the base, which turns null data into the failure toast and otherwise posts the
     * details callback.
     */
    void handleTrackData(AudioItem item, TrackData data) {
        handleLoadResult(item, data);
    }

    void onTrackInfoRequestDone() {
        stopTrackInfoLookup();
    }

    void updateTrackInfoViews() {
        trackInfoText = lines(trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoGenre, trackInfoComment, trackInfoLocation);
    }

    /**
     * Removes the cached dialog 2, so its next showing is built with the current trackInfoText.
     */
    void prepareTrackInfoDialog() {
        resetTrackInfoDialog();
    }
}
