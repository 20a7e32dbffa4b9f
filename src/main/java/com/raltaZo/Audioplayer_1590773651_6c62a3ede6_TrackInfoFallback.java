/*
 * Fills the player's info fields for one AudioItem without looked-up details: it takes the title
 * and description from the item and empties the rest. Unlike TrackDetailsCallback, it resets the
 * dialog before the fields are set, then shows dialog 2.
 */
package com.raltaZo;

final class Audioplayer_1590773651_6c62a3ede6_TrackInfoFallback implements Runnable
{
    final Audioplayer_1590773651_6c62a3ede6 player;
    final AudioItem item;

    Audioplayer_1590773651_6c62a3ede6_TrackInfoFallback(Audioplayer_1590773651_6c62a3ede6 screen, AudioItem audioItem) {
        player = screen;
        item = audioItem;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        player.stopTrackInfoLookup();
        player.resetTrackInfoDialog();
        player.infoTitle = item.title;
        player.infoArtist = "";
        player.infoAlbum = "";
        player.infoYear = "";
        player.infoComment = "";
        player.infoDescription = item.description;
        player.updateTrackInfoFields();
        player.showingTrackInfo = true;
        player.showDialog(2);
    }

}
