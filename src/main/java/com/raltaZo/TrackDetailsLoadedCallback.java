/*
 * Fills the player's track-info fields from TrackDetails for one AudioItem, then removes dialog 3
 * and shows dialog 2. Title and location come from the item; artist, album and genre come from the
 * details, or become empty strings when details is null.
 */
package com.raltaZo;

final class TrackDetailsLoadedCallback implements TrackDetailsCallback
{
    final Audioplayer_1590773651_2f00e6f310 outer;
    final AudioItem item;
    
    TrackDetailsLoadedCallback(Audioplayer_1590773651_2f00e6f310 o, AudioItem item)
    {
        outer = o;
        this.item = item;
    }
    
    @Override
    public final void onTrackDetails(TrackDetails details)
    {
        outer.removeDialog(3);
        outer.onTrackInfoRequestDone();
        outer.trackInfoTitle = item.title;
        if(details != null)
        {
            outer.trackInfoArtist = details.artist;
            outer.trackInfoAlbum = details.album;
            outer.trackInfoGenre = details.genre;
        }
        else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoGenre = "";
        }
        outer.trackInfoComment = "";
        outer.trackInfoLocation = item.location;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        // Unlike ShowTrackDetailsTask, the dialog is prepared here after the fields are filled and
        // the views updated.
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
