/*
 * Removes dialog 3 from the activity and shows a long toast with the unable_to_get_track_info
 * string, leaving every track field untouched.
 */
package com.raltaZo;

import android.widget.Toast;

final class TrackDetailsFailedRunnable implements Runnable
{
	final Audioplayer_1590773651_5a8e4f7e79 activity;

	TrackDetailsFailedRunnable(Audioplayer_1590773651_5a8e4f7e79 activity)
	{
		super();
		this.activity = activity;
	}

	@Override
	public void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
