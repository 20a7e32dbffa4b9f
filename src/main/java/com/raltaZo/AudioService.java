package com.raltaZo;

/**
 * The part of the playback service that the playlist services call: it keeps the playlist it was
 * last told of. Playback itself is not part of this code.
 */
public class AudioService {

    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
