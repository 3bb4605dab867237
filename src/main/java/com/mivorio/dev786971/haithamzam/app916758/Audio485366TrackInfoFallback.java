/*
 * Runnable posted when a playlist fetch returns no data. It removes dialog 3, restarts the timer
 * and shows dialog 2 with only the item's title and description; every other track info field is
 * emptied.
 */
package com.mivorio.dev786971.haithamzam.app916758;

final class Audio485366TrackInfoFallback implements Runnable {

	final Audio485366 activity;
	final AudioItem item;

	Audio485366TrackInfoFallback(final Audio485366 activity,
			final AudioItem item) {

		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {

		activity.removeDialog(3);
		Audio485366.stopTimer(activity);
		Audio485366.startTimer(activity);

		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// All fields are assigned before the refresh, so the dialog content reflects this item
		// rather than the previous one.
		Audio485366.updateTrackInfoDialog(activity);

		activity.showingTrackInfo = true;

		// The normal track info dialog is shown with the item's own details.
		activity.showDialog(2);
	}
}
