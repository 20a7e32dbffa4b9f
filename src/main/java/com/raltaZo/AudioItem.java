package com.raltaZo;

import java.io.Serializable;

/**
 * One track of a playlist: one entry of the four arrays that an expansion reads.
 */
public class AudioItem implements Serializable {

    private static final long serialVersionUID = 1L;

    // A file in the app's assets, or a URL.
    public String location;
    public String title;
    public String description;
    // "stream" for a live stream.
    public String type;

    public AudioItem(String location, String title, String description, String type) {
        this.location = location;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
