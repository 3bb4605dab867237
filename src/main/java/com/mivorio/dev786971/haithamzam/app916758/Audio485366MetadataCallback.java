/*
 * Receives track info for an audio item and fills the activity's track info fields from it and
 * from the item. It then refreshes the dialog content, restarts the timer and shows dialog 2.
 */
package com.mivorio.dev786971.haithamzam.app916758;

final class Audio485366MetadataCallback implements MetadataCallback {

	final Audio485366 activity;
	final AudioItem item;

	Audio485366MetadataCallback(final Audio485366 activity,
			final AudioItem item) {

		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {

		activity.removeDialog(3);
		Audio485366.stopTimer(activity);
		// Without track info, only the item's own title and description are shown.
		activity.trackInfoTitle = item.title;
		// A null trackInfo clears artist, album and year, so values from an earlier item never
		// carry over.
		if (null != trackInfo) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Shoutcast text is cleared on both paths.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio485366.updateTrackInfoDialog(activity);

		activity.showingTrackInfo = true;

		Audio485366.startTimer(activity);
		activity.showDialog(2);
	}
}
