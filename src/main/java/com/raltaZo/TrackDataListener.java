/*
 * Adapts TrackDataDownloader callbacks for one AudioItem to the player: loaded data goes with that
 * item to handleTrackData, and some errors leave their message in trackInfoErrorMessage.
 */
package com.raltaZo;

final class TrackDataListener implements TrackDataDownloader.DownloadListener
{
    final Audioplayer_1590773651_2f00e6f310 outer;
    final AudioItem item;
    
    TrackDataListener(Audioplayer_1590773651_2f00e6f310 o, AudioItem item)
    {
        outer = o;
        this.item = item;
    }
    
    @Override
    public final void onTrackDataLoaded(TrackData responseObject)
    {
        // The item is passed along so the handler knows which track the data belongs to.
        outer.handleTrackData(item, responseObject);
    }

    /**
     * Only ERROR_NOT_FOUND and ERROR_UNREADABLE store the message in trackInfoErrorMessage. Any
     * other code is dropped without effect.
     */
    @Override
    public final void onError(String message, int statusCode)
    {
        switch(statusCode)
        {
            case TrackDataDownloader.ERROR_NOT_FOUND:
            case TrackDataDownloader.ERROR_UNREADABLE:
                outer.trackInfoErrorMessage = message;
                break;
        }
    }
}
