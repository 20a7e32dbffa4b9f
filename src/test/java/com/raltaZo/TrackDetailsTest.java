/*
 * Builds byte arrays whose last 128 bytes hold an ID3v1 tag and checks what TrackDetails.read
 * extracts, including an unknown genre, a missing marker and a buffer too short for a tag.
 */
package com.raltaZo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class TrackDetailsTest {

    /**
     * 300 filler bytes plus a 128-byte tag: "TAG" at 0, title at 3, artist at 33, album at 63,
     * year at 93 and the genre byte at 127.
     */
    private static byte[] track(String artist, String album, String year, int genre) {
        byte[] bytes = new byte[300 + 128];
        int tag = 300;
        put(bytes, tag, "TAG");
        put(bytes, tag + 3, "Title");
        put(bytes, tag + 33, artist);
        put(bytes, tag + 63, album);
        put(bytes, tag + 93, year);
        bytes[tag + 127] = (byte) genre;
        return bytes;
    }

    private static void put(byte[] bytes, int offset, String text) {
        // ISO-8859-1 gives one byte per character; the rest of each field stays zero.
        byte[] b = text.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(b, 0, bytes, offset, b.length);
    }

    @Test
    public void readsTheId3v1Tag() {
        TrackDetails details = TrackDetails.read(new TrackData(track("Artist", "Album", "1999", 17)));
        assertEquals(Arrays.asList("Artist", "Album", "1999", "17"),
                Arrays.asList(details.artist, details.album, details.year, details.genre));

        // Genre 255 is stored as byte -1 and reads back as an empty genre rather than a number.
        assertEquals("", TrackDetails.read(new TrackData(track("A", "B", "2000", 255))).genre);

        byte[] untagged = track("A", "B", "2000", 1);
        // Offset 300 is the tag's first byte; turning "TAG" into "XAG" removes the marker.
        untagged[300] = 'X';
        assertNull(TrackDetails.read(new TrackData(untagged)));
        // Three bytes are too few to hold a 128-byte tag, so read returns null.
        assertNull(TrackDetails.read(new TrackData(new byte[] {'T', 'A', 'G'})));
    }
}
