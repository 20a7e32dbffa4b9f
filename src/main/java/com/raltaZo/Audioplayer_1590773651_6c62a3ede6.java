/*
 * Points the base screen at Audioplayer_1590773651_6c62a3ede6_PlaylistManager and its
 * current-playlist accessors, and at this screen's track info pieces. It reuses the base's info
 * fields, except that the year and the item's description replace genre and path.
 */
package com.raltaZo;

import android.content.Intent;

/**
 * The audio player screen of the 6c62a3ede6 playlist.
 */
public class Audioplayer_1590773651_6c62a3ede6 extends AudioplayerActivity {

    /**
     * lastErrorMessage is set by this screen's data listener; infoYear, infoDescription and
     * showingTrackInfo are set by its details callback.
     */
    String lastErrorMessage;
    String infoYear;
    String infoDescription;
    boolean showingTrackInfo;

    @Override
    String getActionPrefix() {
        return Audioplayer_1590773651_6c62a3ede6_PlaylistManager.getActionPrefix();
    }

    @Override
    Class<?> getPlaylistService() {
        return Audioplayer_1590773651_6c62a3ede6_PlaylistManager.class;
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1590773651_6c62a3ede6_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1590773651_6c62a3ede6_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audioplayer_1590773651_6c62a3ede6_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackDataDownloader.DownloadListener createTrackDataListener(AudioItem item) {
        return new Audioplayer_1590773651_6c62a3ede6_TrackDataListener(this, item);
    }

    @Override
    TrackDetailsCallback createTrackDetailsCallback(AudioItem item) {
        return new Audioplayer_1590773651_6c62a3ede6_TrackDetailsCallback(this, item);
    }

    @Override
    Runnable createTrackInfoFallback(AudioItem item) {
        return new Audioplayer_1590773651_6c62a3ede6_TrackInfoFallback(this, item);
    }

    @Override
    Runnable createTrackInfoFailed() {
        return new Audioplayer_1590773651_6c62a3ede6_TrackInfoFailed(this);
    }

    @Override
    void updateTrackInfoFields() {
        // Called by this screen's details callback once it has filled the fields. Example: title
        // Intro, artist Band, an empty album and year, and description Live take give Intro, Band
        // and Live take on three lines.
        trackInfoText = lines(infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoDescription);
    }
}
