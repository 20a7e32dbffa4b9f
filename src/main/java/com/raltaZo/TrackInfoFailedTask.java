/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info message as a long Toast on
 * the player.
 */
package com.raltaZo;

import android.widget.Toast;

final class TrackInfoFailedTask implements Runnable
{
    final Audioplayer_1590773651_2f00e6f310 outer;
    
    TrackInfoFailedTask(Audioplayer_1590773651_2f00e6f310 o)
    {
        outer = o;
    }
    
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
