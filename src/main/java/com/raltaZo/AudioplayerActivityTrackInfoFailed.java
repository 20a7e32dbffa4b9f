/*
 * Closes dialog 3 and shows a long toast on the activity saying the track info could not be
 * obtained.
 */
package com.raltaZo;

import android.widget.Toast;

final class AudioplayerActivityTrackInfoFailed implements Runnable {

	final AudioplayerActivity activity;

	AudioplayerActivityTrackInfoFailed(AudioplayerActivity screen) {
		activity = screen;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
