/*
 * When run, closes dialog 3, stops the lookup and opens dialog 2 with only the item's title and
 * description, leaving the other detail fields blank.
 */
package com.raltaZo;

/**
 * A <code>Runnable</code> that shows the track details without the extra
 * details.
 */
final class Audioplayer_1590773651_eafc6a8b0a_TrackInfoFallback implements Runnable {
	Audioplayer_1590773651_eafc6a8b0a_TrackInfoFallback(Audioplayer_1590773651_eafc6a8b0a owner,
			AudioItem audioItem)
	{
		this.owner = owner;
		this.audioItem = audioItem;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		owner.removeDialog(3);
		owner.stopTrackInfoLookup();
		// The dialog is reset here, before the fields are set. The details callback resets it only
		// after updateTrackInfoFields.
		owner.resetTrackInfoDialog();
		owner.detailsTitle = audioItem.title;
		owner.detailsArtist = "";
		owner.detailsAlbum = "";
		owner.detailsYear = "";
		owner.detailsComment = "";
		owner.detailsDescription = audioItem.description;
		owner.updateTrackInfoFields();
		owner.trackDetailsRequested = true;
		owner.showDialog(2);
	}

	// instance vars
	// =============
	final Audioplayer_1590773651_eafc6a8b0a owner;
	final AudioItem audioItem;
}
