/*
 * Handles the result of a track details lookup for one AudioItem. It removes dialog 3, stops the
 * lookup and fills the player's info fields. Title and description always come from the item, and
 * the comment is cleared. Artist, album and year come from trackDetails, or become empty strings
 * when it is null. Dialog 2 is then shown.
 */
package com.raltaZo;

final class Audioplayer_1590773651_6c62a3ede6_TrackDetailsCallback implements TrackDetailsCallback
{
    final Audioplayer_1590773651_6c62a3ede6 player;
    final AudioItem item;

    Audioplayer_1590773651_6c62a3ede6_TrackDetailsCallback(Audioplayer_1590773651_6c62a3ede6 screen, AudioItem audioItem) {
        player = screen;
        item = audioItem;
    }

    @Override
    public final void onTrackDetails(TrackDetails trackDetails) {
        player.removeDialog(3);
        player.stopTrackInfoLookup();
        player.infoTitle = item.title;
        if (trackDetails != null) {
            player.infoArtist = trackDetails.artist;
            player.infoAlbum = trackDetails.album;
            player.infoYear = trackDetails.year;
        } else {
            player.infoArtist = "";
            player.infoAlbum = "";
            player.infoYear = "";
        }
        player.infoComment = "";
        player.infoDescription = item.description;
        player.updateTrackInfoFields();
        player.showingTrackInfo = true;
        player.resetTrackInfoDialog();
        player.showDialog(2);
    }

}
