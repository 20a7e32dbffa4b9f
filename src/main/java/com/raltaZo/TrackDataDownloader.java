/*
 * Fetches a track's bytes on a new thread and reports the outcome to a DownloadListener from that
 * thread. start() launches run(), which reads the whole stream into memory. cancel() sets a
 * volatile flag, which the read loop checks before each buffer and run() checks once more before
 * it reports.
 */
package com.raltaZo;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Reads a track on a thread of its own: a location with a scheme through java.net.URL, a bare
 * name from the app's assets.
 */
public class TrackDataDownloader {

    /** Error codes passed to onError. */
    static final int ERROR_UNREADABLE = -1;
    static final int ERROR_CANCELLED = -2;
    static final int ERROR_NOT_FOUND = -3;

    public interface DownloadListener {
        /** The track's data, or null when it could not be had. */
        void onTrackDataLoaded(TrackData trackData);

        void onError(String location, int errorCode);
    }

    private final Context context;
    private final String location;
    private final DownloadListener listener;
    /**
     * Written by cancel() on the caller's thread and read by the download thread, hence volatile.
     */
    private volatile boolean cancelled;

    public TrackDataDownloader(Context context, String location, DownloadListener listener) {
        this.context = context.getApplicationContext();
        this.location = location;
        this.listener = listener;
    }

    public void start() {
        new Thread(this::run, "TrackDataDownloader").start();
    }

    public void cancel() {
        cancelled = true;
    }

    private void run() {
        TrackData data = null;
        int error = 0;
        try (InputStream in = location.contains("://") ? new URL(location).openStream()
                : context.getAssets().open(location)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Stops at the end of the stream or at a cancel. A cancel in the middle leaves partial
            // bytes, which the check below discards.
            for (int n; !cancelled && (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            data = new TrackData(out.toByteArray());
        } catch (FileNotFoundException e) {
            error = ERROR_NOT_FOUND;
        } catch (IOException e) {
            error = ERROR_UNREADABLE;
        }
        // Checked after the stream closes, so a cancel that lands after the last read still
        // reports CANCELLED and delivers no data.
        if (cancelled) {
            listener.onError(location, ERROR_CANCELLED);
            return;
        }
        // On a failure onError gets the code, and onTrackDataLoaded is still called after it, with
        // null.
        if (error != 0) listener.onError(location, error);
        listener.onTrackDataLoaded(data);
    }
}
