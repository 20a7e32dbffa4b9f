package com.raltaZo;

final class AudioItemTrackDetailsCallback implements TrackDetailsCallback
{
	final Audioplayer_1590773651_5a8e4f7e79 activity;
	final AudioItem audioItem;

	AudioItemTrackDetailsCallback(Audioplayer_1590773651_5a8e4f7e79 activity, AudioItem audioItem)
	{
		super();
		this.activity = activity;
		this.audioItem = audioItem;
	}

	/**
	 * Copy the fields of <code>trackDetails</code> (or empty strings when it
	 * is null) to the activity and show the track info dialog.
	 * @param trackDetails The received track details, may be null.
	 */
	@Override
	public void onTrackDetails(TrackDetails trackDetails)
	{
		// Title and description always come from the audio item. Only artist, album and year come
		// from trackDetails, and the comment is always cleared.
		activity.removeDialog(3);
		activity.onTrackInfoCheckDone();
	
		activity.trackTitle = audioItem.title;
		if (trackDetails != null)
		{
			activity.trackArtist = trackDetails.artist;
			activity.trackAlbum = trackDetails.album;
			activity.trackYear = trackDetails.year;
		}
		else
		{
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		activity.trackComment = "";
		activity.trackDescription = audioItem.description;
	
		// All fields are assigned first so updateTrackInfo sees them. Dialog 2 is shown last.
		activity.updateTrackInfo();
	
		activity.trackInfoShown = true;
	
		activity.updatePlayerViews();
		
		activity.showDialog(2);
	}
}
