package com.raltaZo;

import java.nio.charset.StandardCharsets;

/**
 * A track's artist, album, year and genre, read from its ID3v1 tag: the last 128 bytes, "TAG",
 * then title (30), artist (30), album (30), year (4), comment (30) and the genre number (1).
 */
public class TrackDetails {

    public String artist;
    public String album;
    public String year;
    public String genre;

    /** The details of the track's tag, or null when it has none. */
    static TrackDetails read(TrackData data) {
        byte[] b = data.bytes;
        int tag = b.length - 128;
        if (tag < 0 || b[tag] != 'T' || b[tag + 1] != 'A' || b[tag + 2] != 'G') return null;
        TrackDetails details = new TrackDetails();
        details.artist = text(b, tag + 33, 30);
        details.album = text(b, tag + 63, 30);
        details.year = text(b, tag + 93, 4);
        int genre = b[tag + 127] & 0xff;
        // 255 is no genre.
        details.genre = genre == 255 ? "" : Integer.toString(genre);
        return details;
    }

    private static String text(byte[] b, int offset, int length) {
        int end = offset;
        while (end < offset + length && b[end] != 0) end++;
        return new String(b, offset, end - offset, StandardCharsets.ISO_8859_1).trim();
    }
}
