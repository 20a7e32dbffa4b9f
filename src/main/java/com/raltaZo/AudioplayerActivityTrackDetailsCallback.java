/*
 * Fills the activity's track-info fields from the looked-up details of one audio item, then closes
 * dialog 3, refreshes the fields, resets the info dialog and shows dialog 2.
 */
package com.raltaZo;

final class AudioplayerActivityTrackDetailsCallback implements TrackDetailsCallback {

	final AudioplayerActivity activity;
	final AudioItem item;

	AudioplayerActivityTrackDetailsCallback(AudioplayerActivity screen, AudioItem audioItem) {
		activity = screen;
		item = audioItem;
	}

	@Override
	public final void onTrackDetails(TrackDetails trackDetails) {
		activity.removeDialog(3);
		activity.stopTrackInfoLookup();
		activity.infoTitle = item.title;
		// A null result still opens the info dialog, with only the title and path filled and the
		// other fields empty.
		if(trackDetails != null) {
			activity.infoArtist = trackDetails.artist;
			activity.infoAlbum = trackDetails.album;
			activity.infoGenre = trackDetails.genre;
		} else {
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoGenre = "";
		}
		activity.infoComment = "";
		activity.infoPath = item.location;
		activity.updateTrackInfoFields();
		activity.infoRequested = true;
		activity.resetTrackInfoDialog();
		activity.showDialog(2);
	}
}
