/*
 * Binds AudioplayerActivity to AudioplayerPlaylistManager. The action prefix, service class, load
 * intent and shared playlist each come from that manager's static members. The factories return
 * this screen's track-info callbacks, which fill the details fields before updateTrackInfoFields
 * turns them into trackInfoText.
 */
package com.raltaZo;

import android.content.Intent;

/**
 * The audio player screen of the eafc6a8b0a playlist, whose service is AudioplayerPlaylistManager.
 */
public class Audioplayer_1590773651_eafc6a8b0a extends AudioplayerActivity {

    /**
     * Set by the track-data listener's onError only for not-found and unreadable errors; any other
     * error code leaves it as it was.
     */
    String downloadError;
    /**
     * The details callback and the fallback write these six fields, so they hold the latest
     * track's values when updateTrackInfoFields reads them.
     */
    String detailsTitle;
    String detailsArtist;
    String detailsAlbum;
    String detailsYear;
    String detailsComment;
    String detailsDescription;
    /**
     * Set true by both the details callback and the fallback before dialog 2 is shown.
     */
    boolean trackDetailsRequested;

    @Override
    String getActionPrefix() {
        return AudioplayerPlaylistManager.getActionPrefix();
    }

    @Override
    Class<?> getPlaylistService() {
        return AudioplayerPlaylistManager.class;
    }

    @Override
    Intent createLoadIntent(String filename) {
        return AudioplayerPlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getPlaylist() {
        return AudioplayerPlaylistManager.getSharedPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        AudioplayerPlaylistManager.setSharedPlaylist(playlist);
    }

    /**
     * Each factory passes this screen, and the item where one is given, so the callbacks write
     * back into this instance's fields.
     */
    @Override
    TrackDataDownloader.DownloadListener createTrackDataListener(AudioItem item) {
        return new Audioplayer_1590773651_eafc6a8b0a_TrackDataListener(this, item);
    }

    @Override
    TrackDetailsCallback createTrackDetailsCallback(AudioItem item) {
        return new Audioplayer_1590773651_eafc6a8b0a_TrackDetailsCallback(this, item);
    }

    @Override
    Runnable createTrackInfoFallback(AudioItem item) {
        return new Audioplayer_1590773651_eafc6a8b0a_TrackInfoFallback(this, item);
    }

    @Override
    Runnable createTrackInfoFailed() {
        return new Audioplayer_1590773651_eafc6a8b0a_TrackInfoFailed(this);
    }

    @Override
    void updateTrackInfoFields() {
        // The argument order sets the order in which lines receives the fields: title first,
        // description last.
        trackInfoText = lines(detailsTitle, detailsArtist, detailsAlbum, detailsYear, detailsComment, detailsDescription);
    }
}
