package com.raltaZo;

/**
 * Receives the details of a track on the UI thread; null when the track has no tag.
 */
public interface TrackDetailsCallback {
    void onTrackDetails(TrackDetails trackDetails);
}
