package com.raltaZo;

final class AudioplayerActivity$17 implements TrackDetailsCallback
{

	final AudioplayerActivity outer;
	final AudioItem audioItem;

	AudioplayerActivity$17(final AudioplayerActivity outerObj,
							  AudioItem ai)
	{
		outer = outerObj;
		audioItem = ai;
	}// constructor


	@Override
	public final void onTrackDetailsLoaded(TrackDetails track_details)
	{
		outer.removeDialog(3);
		AudioplayerActivity.access$4500(outer);
		outer.detailsTitle = audioItem.title;
		// Null details clear the fields, so values from an earlier track are not shown.
		if (track_details != null) {
			outer.detailsArtist = track_details.artist;
			outer.detailsAlbum = track_details.album;
			outer.detailsGenre = track_details.genre;
		}// if
		else {
			outer.detailsArtist = "";
			outer.detailsAlbum = "";
			outer.detailsGenre = "";
		}// else
		outer.detailsComment = "";
		outer.detailsFilename = audioItem.filename;
		AudioplayerActivity.access$4300(outer);
		// All fields are filled before detailsReady is set and dialog 2 is shown, so the dialog
		// reads this track's values.
		outer.detailsReady = true;
		AudioplayerActivity.access$4700(outer);
		outer.showDialog(2);
	}// onTrackDetailsLoaded
	
}// 17
