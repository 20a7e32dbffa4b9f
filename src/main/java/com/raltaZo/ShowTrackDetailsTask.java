/*
 * Runnable that replaces dialog 3 with track-info dialog 2 filled only from the AudioItem: title
 * and location come from the item, while artist, album, genre and comment are cleared to empty
 * strings.
 */
package com.raltaZo;

final class ShowTrackDetailsTask implements Runnable
{
    final Audioplayer_1590773651_2f00e6f310 outer;
    final AudioItem item;
    
    ShowTrackDetailsTask(Audioplayer_1590773651_2f00e6f310 o, AudioItem item)
    {
        outer = o;
        this.item = item;
    }
    
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.onTrackInfoRequestDone();
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoGenre = "";
        outer.trackInfoComment = "";
        outer.trackInfoLocation = item.location;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
