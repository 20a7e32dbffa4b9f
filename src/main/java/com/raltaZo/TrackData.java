package com.raltaZo;

/**
 * The bytes of a track, as read by a TrackDataDownloader.
 */
public class TrackData {

    public final byte[] bytes;

    public TrackData(byte[] bytes) {
        this.bytes = bytes;
    }
}
