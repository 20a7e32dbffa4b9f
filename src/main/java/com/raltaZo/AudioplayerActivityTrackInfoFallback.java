/*
 * Closes dialog 3, fills the activity's track-info fields with only the item's title and location,
 * leaving artist, album, genre and comment empty, and then shows dialog 2.
 */
package com.raltaZo;

final class AudioplayerActivityTrackInfoFallback implements Runnable {

	final AudioplayerActivity activity;
	final AudioItem item;

	AudioplayerActivityTrackInfoFallback(AudioplayerActivity screen, AudioItem audioItem) {
		activity = screen;
		item = audioItem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.stopTrackInfoLookup();
		activity.resetTrackInfoDialog();
		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoGenre = "";
		activity.infoComment = "";
		activity.infoPath = item.location;
		activity.updateTrackInfoFields();
		activity.infoRequested = true;
		activity.showDialog(2);
	}
}
