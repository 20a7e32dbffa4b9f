/*
 * Fills the activity's track fields from the audio item alone, with artist, album, year and
 * comment left empty, then removes dialog 3 and shows dialog 2 once the track info is updated.
 */
package com.raltaZo;

final class AudioItemFallbackRunnable implements Runnable
{
	final Audioplayer_1590773651_5a8e4f7e79 activity;
	final AudioItem audioItem;

	AudioItemFallbackRunnable(Audioplayer_1590773651_5a8e4f7e79 activity, AudioItem audioItem)
	{
		super();
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public void run()
	{
		activity.removeDialog(3);
		activity.onTrackInfoCheckDone();
		activity.updatePlayerViews();
	
		activity.trackTitle = audioItem.title;
		// These are set to empty strings rather than left alone, so values from an earlier track
		// do not carry over.
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackComment = "";
		activity.trackDescription = audioItem.description;
		
		activity.updateTrackInfo();
	
		activity.trackInfoShown = true;
		activity.showDialog(2);
	}
}
