/*
 * Runnable that the playlist listener posts to the activity's handler when a fetch fails: it
 * removes dialog 3 and shows a long toast saying track info is unavailable.
 */
package com.mivorio.dev786971.haithamzam.app916758;

import android.widget.Toast;

final class Audio485366ErrorToast implements Runnable {

	final Audio485366 activity;

	Audio485366ErrorToast(final Audio485366 activity) {

		this.activity = activity;
	}

	@Override
	public final void run() {

				activity.removeDialog(3);
				Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
			}
}
