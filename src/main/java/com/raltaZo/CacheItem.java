package com.raltaZo;

import java.io.Serializable;

/**
 * One entry of an AudioCacheMap: where the cached file of a URI is, and how its download stands.
 */
public class CacheItem implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum State { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    // "" when there is no file.
    public String filePath = "";
    // The file is downloaded.
    public boolean flag;
    public int value;
    public State state = State.READY;

    /** An item in READY with no file. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
