package com.raltaZo;

import android.widget.Toast;

final class AudioplayerActivity$19 implements Runnable
{

	final AudioplayerActivity outer;

	AudioplayerActivity$19(final AudioplayerActivity outerObj)
	{
		outer = outerObj;
	}// constructor


	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// The dialog is removed first, so only the toast is left visible.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}// run
	
}// 19
