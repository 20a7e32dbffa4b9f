package com.raltaZo;

import android.widget.Toast;

/**
 * A <code>Runnable</code> that reports that the track info could not be
 * fetched.
 */
final class Audioplayer_1590773651_eafc6a8b0a_TrackInfoFailed implements Runnable {
	Audioplayer_1590773651_eafc6a8b0a_TrackInfoFailed(Audioplayer_1590773651_eafc6a8b0a owner) {
		this.owner = owner;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		// Dialog 3 is removed first, then a long toast reports the failure.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}

	// instance vars
	// =============
	final Audioplayer_1590773651_eafc6a8b0a owner;
}
