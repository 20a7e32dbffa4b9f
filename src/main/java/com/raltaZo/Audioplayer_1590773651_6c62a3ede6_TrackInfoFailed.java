/*
 * When run on its player screen, removes dialog 3 and shows the unable_to_get_track_info string as
 * a long toast.
 */
package com.raltaZo;

import android.widget.Toast;

final class Audioplayer_1590773651_6c62a3ede6_TrackInfoFailed implements Runnable
{
    final Audioplayer_1590773651_6c62a3ede6 player;

    Audioplayer_1590773651_6c62a3ede6_TrackInfoFailed(Audioplayer_1590773651_6c62a3ede6 screen) {
        player = screen;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        // Dialog 3 is removed, and no info dialog is shown.
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
