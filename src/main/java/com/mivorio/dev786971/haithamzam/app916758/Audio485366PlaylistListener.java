package com.mivorio.dev786971.haithamzam.app916758;

/**
 * Forwards each parsed playlist item to the activity and records the playlist URL for some errors.
 */
final class Audio485366PlaylistListener implements PlaylistParser.PlaylistListener {

	final Audio485366 activity;
	final AudioItem item;

	Audio485366PlaylistListener(final Audio485366 activity, final AudioItem item) {

	 this.activity = activity;
	 this.item = item;
}

	@Override
	public final void onPlaylistItem(final PlaylistItem playlistItem) {

		Audio485366.handlePlaylistItem(activity, item, playlistItem);
	}

	@Override
	public final void onError(String playlistURL, int errorCode) {

		switch (errorCode) {
			// Only ERROR_NO_DATA and ERROR_FETCH store the URL in lastBadHtml; other codes are
			// ignored.
			case PlaylistParser.ERROR_NO_DATA:
			case PlaylistParser.ERROR_FETCH:
				activity.lastBadHtml = playlistURL;
				break;
		}
		// The fetch ends here: no data shows the item's own info, a failure the error toast.
		if (errorCode == PlaylistParser.ERROR_NO_DATA)
			activity.handler.post(new Audio485366TrackInfoFallback(activity, item));
		else if (errorCode != PlaylistParser.ERROR_CANCELLED)
			activity.handler.post(new Audio485366ErrorToast(activity));
	}
}
