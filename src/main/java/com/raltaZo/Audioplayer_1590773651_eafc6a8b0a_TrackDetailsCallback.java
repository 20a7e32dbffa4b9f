/*
 * Shows the details of a looked-up track. It removes dialog 3, stops the lookup, takes title and
 * description from the audio item and artist, album and year from the result, and blanks those
 * three when the result is null. The comment is always cleared. It then refreshes the fields,
 * marks details as requested, resets the info dialog and shows dialog 2.
 */
package com.raltaZo;

/**
 * A <code>TrackDetailsCallback</code> that fills in the track details and
 * shows them.
 */
final class Audioplayer_1590773651_eafc6a8b0a_TrackDetailsCallback implements TrackDetailsCallback {
	Audioplayer_1590773651_eafc6a8b0a_TrackDetailsCallback(Audioplayer_1590773651_eafc6a8b0a owner,
			AudioItem audioItem)
	{
		this.owner = owner;
		this.audioItem = audioItem;
	}

	/* (non-Javadoc)
	 * @see com.raltaZo.TrackDetailsCallback#onTrackDetails(com.raltaZo.TrackDetails)
	 */
	@Override
	public void onTrackDetails(TrackDetails trackDetails) {
		owner.removeDialog(3);
		owner.stopTrackInfoLookup();
		owner.detailsTitle = audioItem.title;
		if (trackDetails != null) {
			owner.detailsArtist = trackDetails.artist;
			owner.detailsAlbum = trackDetails.album;
			owner.detailsYear = trackDetails.year;
		} else {
			owner.detailsArtist = "";
			owner.detailsAlbum = "";
			owner.detailsYear = "";
		}
		owner.detailsComment = "";
		owner.detailsDescription = audioItem.description;
		owner.updateTrackInfoFields();
		owner.trackDetailsRequested = true;
		owner.resetTrackInfoDialog();
		owner.showDialog(2);
	}

	// instance vars
	// =============
	final Audioplayer_1590773651_eafc6a8b0a owner;
	final AudioItem audioItem;
}
