/*
 * Runs load, expand and save requests one at a time on the IntentService worker thread and reports
 * each outcome through local broadcasts. Each step records a PlaylistStatus both in a volatile
 * field and in private shared preferences, so the static isExpanding, isLoading and isSaving
 * checks can read it through any ContextWrapper. A loaded or expanded playlist is kept in a static
 * field that both expand and save read, so either one needs a load, an earlier expand or
 * setCurrentPlaylist first. Cancel requests are acted on in onStartCommand on the main thread
 * before the intent reaches the queue, by marking the current loader and expander cancelled.
 */
package com.mivorio.dev786971.haithamzam.app916758;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This service manages playlist operations, such as expanding, loading, and saving.
 * Status and error conditions can be obtained by using the isExpanding(),
 * isLoading(), and isSaving() methods.
 *
 */
public class Audio485366_PlaylistManager extends IntentService {

	/**
	 * These are written on the worker thread and read by onStartCommand and onDestroy on the main
	 * thread, hence volatile; each keeps the most recent operation's object, since nothing here
	 * sets them back to null.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Set by a cancel request and never reset in this instance, so any later load or expand it
	 * handles reports cancellation; save does not check it.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast send
	 * its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives a single service instance and is shared by load, expand, save and the
	 * static accessors.
	 */
	private static Playlist currentPlaylist;

	/**
	 * readStatus and setStatus must use this same preference file name, or the static checks read
	 * UNKNOWN.
	 */
	private static final String PREFERENCES_NAME = "com.mivorio.dev786971.haithamzam.app916758.Audio485366.PlaylistManager";
	/**
	 * Prefix for the action and broadcast names; the extra keys below spell out their own prefix
	 * instead of using it.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev786971.exampleuser.app916758.Audio485366.PlaylistManager.";
	public static final String ACTION_CANCEL = EXTRA_PREFIX + "action.CANCEL";
	public static final String ACTION_EXPAND = EXTRA_PREFIX + "action.EXPAND";
	public static final String ACTION_LOAD = EXTRA_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = EXTRA_PREFIX + "action.SAVE";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev786971.exampleuser.app916758.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILENAME = "com.mivorio.dev786971.exampleuser.app916758.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev786971.exampleuser.app916758.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * Read as a long; zero or a negative value means any age of the saved copy is accepted.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev786971.exampleuser.app916758.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev786971.exampleuser.app916758.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev786971.exampleuser.app916758.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev786971.exampleuser.app916758.PlaylistManager.extra.STATUS";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev786971.exampleuser.app916758.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev786971.exampleuser.app916758.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String BROADCAST_ERROR = EXTRA_PREFIX + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED = EXTRA_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = EXTRA_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = EXTRA_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = EXTRA_PREFIX + "broadcast.PLAYLIST_SAVED";

	public Audio485366_PlaylistManager() {
		super("Audio485366_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {

		return currentPlaylist;
	}

	public static String getExtraPrefix() {

		return Audio485366_PlaylistManager.EXTRA_PREFIX;
	}

	static boolean isExpanding(final ContextWrapper cw) {

		return PlaylistStatus.EXPANDING == Audio485366_PlaylistManager.readStatus(cw);
	}

	static boolean isLoading(final ContextWrapper cw) {

		final PlaylistStatus ps = Audio485366_PlaylistManager.readStatus(cw);
		// Expanding counts as loading.
		return PlaylistStatus.LOADING == ps || PlaylistStatus.EXPANDING == ps;
	}

	static boolean isSaving(final ContextWrapper cw) {

		final PlaylistStatus ps = Audio485366_PlaylistManager.readStatus(cw);
		// Expanding counts as saving too, so during an expand isExpanding, isLoading and isSaving
		// all return true.
		return PlaylistStatus.SAVING == ps || PlaylistStatus.EXPANDING == ps;
	}

	/**
	 * Reads the saved file on the worker thread and returns the playlist only if it is fresh.
	 * Otherwise it returns null with STALE, NOT_FOUND or ERROR_LOADING stored, or with the status
	 * unchanged when the load was cancelled or ended FAILED.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {

		Playlist result = null;

		loader = new Playlist.PlaylistLoader();

		if (null != loader) {
			try {
				// The time is taken before loading, so the duration of the read itself is not
				// added to the age.
				final long now = System.currentTimeMillis();

				loader.load(this, filename);

				// The result is only used if loading was neither cancelled nor failed.
				if (!cancelled && !loader.isCancelled() && !(Playlist.PlaylistLoader.LoadState.FAILED == loader.state)) {
					final long dateLoaded = loader.dateLoaded;

					// Example: with a limit of one day (86,400,000 ms), a copy saved 25 hours
					// earlier has an age of 90,000,000 and is STALE; a dateLoaded later than now
					// gives a negative age, also STALE.
					final long age = now - dateLoaded;

					// If maxAgeMillis is 0 or negative, any age is acceptable;
					// otherwise, the age of the saved copy of the playlist
					// must no greater than maxAgeMillis.
					if ((maxAgeMillis > 0) && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {

						result = new Playlist(loader, this);

						setStatus(PlaylistStatus.FRESH);
						AudioService.playlistLoaded(result);
					}
				}
			}
			catch (final FileNotFoundException ioe) {
				// FileNotFoundException is caught before its superclass IOException, so a missing
				// file gets NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException ioe) {

				ioe.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Returns UNKNOWN until a status has been stored; a stored name must match a PlaylistStatus
	 * constant, since valueOf throws IllegalArgumentException otherwise.
	 */
	static PlaylistStatus readStatus(final ContextWrapper cw) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences settings = cw.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (null != settings) {
			if (settings.contains("STATUS")) {
				final String statusAsString = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusAsString);
			}
		}

		return status;
	}

	static void setCurrentPlaylist(final Playlist p) {

		Audio485366_PlaylistManager.currentPlaylist = p;
	}

	/**
	 * The field is updated first, then the name is written with commit, which stores it
	 * synchronously on the calling worker thread.
	 */
	private void setStatus(final PlaylistStatus s) {

		status = s;

		final SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

		if (null != settings) {
			final SharedPreferences.Editor editor = settings.edit();

			if (null != editor) {
				editor.putString("STATUS", s.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends BROADCAST_ERROR with the current status name; a null filename or playlist id is left
	 * out instead of being sent as an extra.
	 */
	private void broadcastError(final String localFilename, final String playlistId) {

		final Intent broadcastedIntent = new Intent();
		broadcastedIntent.setAction(BROADCAST_ERROR);
		broadcastedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastedIntent.putExtra(EXTRA_STATUS, status.name());

		if (null != localFilename) {
			broadcastedIntent.putExtra(EXTRA_FILENAME, localFilename);
		}
		if (null != playlistId) {
			broadcastedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(broadcastedIntent);
	}

	/**
	 * Saves a playlist to a local file
	 */
	private void savePlaylist(final Playlist p, final String filename) {

		// A null playlist, as when nothing is current, or a null or empty name fails at once
		// without opening any file.
		if (null == p || null == filename || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// The loader built from the playlist does the writing and replaces the field so a
			// cancel can reach it; onDestroy leaves its state alone while status is SAVING.
			loader = new Playlist.PlaylistLoader(p);

			if (null != loader) {
				try {
					loader.state = Playlist.PlaylistLoader.LoadState.RUNNING;

					DataOutputStream stream = null;
					try {
						// With MODE_PRIVATE, openFileOutput creates the file in app-private
						// storage or truncates an existing one.
						stream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
						loader.save(stream);
						loader.state = Playlist.PlaylistLoader.LoadState.FINISHED;
					}
					catch (final IOException ioe) {
						loader.state = Playlist.PlaylistLoader.LoadState.FAILED;
						// Rethrown after marking FAILED, so the outer catch sets ERROR_SAVING and
						// broadcasts the error; the finally block still flushes and closes.
						throw ioe;
					}
					finally {
						if (null != stream) {
							// A failed flush still closes the file.
							try {
								stream.flush();
							}
							finally {
								stream.close();
							}
						}
					}

					// Reached only when writing, flushing and closing all succeeded.
					setStatus(PlaylistStatus.SAVED);

					final Intent broadcastedIntent = new Intent();
					broadcastedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastedIntent.putExtra(EXTRA_FILENAME, filename);

					broadcaster.sendBroadcast(broadcastedIntent);
				}
				catch (final IOException ioe) {

					ioe.printStackTrace();

					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	@Override
	public void onCreate() {

		super.onCreate();

		// Every broadcast goes through this manager, and onHandleIntent runs only after onCreate.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// While status is SAVING the loader is writing a file and is left as is; otherwise a
		// pending or running load is marked CANCELLED.
		if (PlaylistStatus.SAVING != status && null != loader
				&& (Playlist.PlaylistLoader.LoadState.PENDING == loader.state || Playlist.PlaylistLoader.LoadState.RUNNING == loader.state)) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (null != expander
				&& (Playlist.PlaylistExpander.ExpandState.PENDING == expander.state || Playlist.PlaylistExpander.ExpandState.RUNNING == expander.state)) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {

		if (null != intent) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the limit is one day; createLoadIntent sends 0 to accept any
				// age.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if (null == filename || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {

					// Blocks the worker thread until the file has been read or has failed.
					final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

					// Cancellation is checked before the result, so a cancel that lands after a
					// successful read still reports CANCELLED_LOADING and the playlist is not made
					// current here.
					if (cancelled || (null != loader && loader.isCancelled()) || (null != expander && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (null != loadedPlaylist) {
						if (null != loadedPlaylist) {
							final Intent broadcastedIntent = new Intent();
							broadcastedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// The playlist becomes current before the broadcast, so receivers can
							// fetch it with getCurrentPlaylist.
							Audio485366_PlaylistManager.currentPlaylist = loadedPlaylist;

							broadcastedIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

							broadcaster.sendBroadcast(broadcastedIntent);
						}
					}
					else {

						// Covers STALE, NOT_FOUND and ERROR_LOADING, and also a FAILED load, which
						// leaves the status at LOADING; receivers tell these apart by
						// EXTRA_STATUS.
						final Intent broadcastedIntent = new Intent();
						broadcastedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastedIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastedIntent.putExtra(EXTRA_FILENAME, filename);

						broadcaster.sendBroadcast(broadcastedIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expands whatever playlist is current; with none, the request ends as
				// ERROR_EXPANDING with a null playlist id.
				final Playlist originalPlaylist = currentPlaylist;
				String originalPlaylistId = null;

				Playlist expandedPlaylist = null;
				if (null != originalPlaylist) {
					originalPlaylistId = originalPlaylist.id;

					// Each id names a string array resource; the four arrays are read together and
					// passed to expand.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty name turns saving off. A missing name (null) still allows it,
					// and savePlaylist then reports ERROR_SAVING.
					final boolean performSave = "".equals(saveFilename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (!cancelled) {
						final Resources r = getResources();

						if (null != r) {
							expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);

							if (null != expander) {
								final String[] files = r.getStringArray(filesResId);
								final String[] titles = r.getStringArray(titlesResId);
								final String[] descriptions = r.getStringArray(descriptionsResId);
								final String[] trackTypes = r.getStringArray(trackTypesResId);

								// The expanded playlist keeps the original's id and name from the
								// constructor, plus the key, category, description, artist and
								// artwork copied here.
								expander.key = originalPlaylist.key;
								expander.category = originalPlaylist.category;
								expander.description = originalPlaylist.description;
								expander.artist = originalPlaylist.artist;
								expander.artwork = originalPlaylist.artwork;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel takes precedence over any result, so a cancelled expansion is
					// neither made current nor saved.
					if (cancelled || (null != expander && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
					else {
						if (null != expandedPlaylist) {
							setStatus(PlaylistStatus.EXPANDED);

							// AudioService is told about the new playlist before the broadcast
							// goes out.
							AudioService.playlistExpanded(expandedPlaylist);

							if (null != expandedPlaylist) {
								final Intent broadcastedIntent = new Intent();
								broadcastedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastedIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// It becomes current before the broadcast and before the save
								// below, which writes this same playlist.
								Audio485366_PlaylistManager.currentPlaylist = expandedPlaylist;

								broadcastedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

								broadcaster.sendBroadcast(broadcastedIntent);
							}

							if (performSave) {
								// Runs on the same worker thread after the expand broadcast, so
								// SAVING and then SAVED or ERROR_SAVING replace EXPANDED in the
								// stored status.
								savePlaylist(expandedPlaylist, saveFilename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, originalPlaylistId);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalPlaylistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or replaces it with ERROR_SAVING if the input is
				// rejected.
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever playlist is current, as placed there by a load, an expand or
				// setCurrentPlaylist.
				final Playlist playlistToSave = currentPlaylist;
				final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlistToSave, saveFilename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation requests are handled by the onStartCommand() method.
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {

		if (null != intent) {
			final String action = intent.getAction();

			// This runs on the main thread when the cancel arrives, not after earlier queued
			// intents, so it can reach work already in progress on the worker thread.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (null != loader) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (null != expander) {
					expander.cancel();
				}

				// The cancel intent is still handed to super below, and onHandleIntent ignores it.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Builds an explicit load intent for this service that accepts a saved copy of any age.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {

		Intent result = null;

		result = new Intent(ACTION_LOAD, null, context, Audio485366_PlaylistManager.class);
		result.putExtra(Audio485366_PlaylistManager.EXTRA_FILENAME, filename);
		// A zero specifies "any age is okay".
		result.putExtra(Audio485366_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);

		return result;
	}
}
