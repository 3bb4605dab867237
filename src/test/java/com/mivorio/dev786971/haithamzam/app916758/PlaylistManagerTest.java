/*
 * Tests Audio485366_PlaylistManager by handing its load, save, expand and cancel intents straight
 * to the service through DeviceHost and recording the local broadcasts it answers with. setUp
 * clears the manager's static current playlist and registers a recorder for the five result
 * actions. assertReport checks that the last broadcast carries the expected action and status, and
 * that readStatus returns the same status. Saved files are written in the playlist's own save
 * format, with the "saved" time replaced, so that the age check on load can be driven. The screen
 * tests check that Audio485366 starts a load or an expand and shows the result. A further test
 * checks that a play intent carrying a load PendingIntent gives the loaded list to
 * SoundboardService.
 */
package com.mivorio.dev786971.haithamzam.app916758;

import static com.mivorio.dev786971.haithamzam.app916758.Audio485366_PlaylistManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The playlist manager's load, save, expand and cancel requests, the playlist screen's use of
 * them, and the reload that the playback service sends.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * This is the file name the screen itself uses (DeviceHost.open writes the same name), so the
     * screen tests read what these helpers write.
     */
    private static final String FILE = "Audio485366_playlist.json";
    /**
     * One day in milliseconds, passed as the maximum age: a list saved one second ago loads, and
     * one saved two days ago is stale.
     */
    private static final long DAY = 86400000L;

    /**
     * Every result broadcast, in order of arrival. It is emptied only where a test clears it.
     */
    private final List<Intent> got = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            got.add(intent);
        }
    };
    private DeviceHost device;
    private Application app;

    @Before
    public void setUp() {
        device = new DeviceHost();
        app = device.app;
        // The current playlist is static in the manager, so a list left by an earlier test would
        // otherwise leak into this one.
        setCurrentPlaylist(null);
        final IntentFilter filter = new IntentFilter(BROADCAST_ERROR);
        filter.addAction(BROADCAST_PLAYLIST_LOADED);
        filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(BROADCAST_PLAYLIST_SAVED);
        filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
        // An intent matches only if the filter lists all of its categories, so broadcasts that
        // carry the default category would otherwise be missed.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }

    @Test
    public void loadAcceptsListWithinAgeAndReportsWhyOthersAreNotLoaded() throws Exception {
        writeList(System.currentTimeMillis() - 1000);
        send(load(FILE));
        assertEquals(BROADCAST_PLAYLIST_LOADED, last().getAction());
        assertEquals("K", getCurrentPlaylist().key);
        assertEquals("Saved B", getCurrentPlaylist().getItem(1).title);

        // Two days is past the one-day maximum, so the list is reported STALE.
        writeList(System.currentTimeMillis() - 2 * DAY);
        send(load(FILE));
        assertReport(BROADCAST_PLAYLIST_NOT_LOADED, PlaylistStatus.STALE);
        app.deleteFile(FILE);
        send(load(FILE));
        assertReport(BROADCAST_PLAYLIST_NOT_LOADED, PlaylistStatus.NOT_FOUND);
        // A cut-off JSON text fails to parse and is reported as ERROR_LOADING, through the
        // not-loaded broadcast.
        write("{\"saved\":");
        send(load(FILE));
        assertReport(BROADCAST_PLAYLIST_NOT_LOADED, PlaylistStatus.ERROR_LOADING);
        // A missing file name is a request error, so it comes through BROADCAST_ERROR instead.
        send(load(null));
        assertReport(BROADCAST_ERROR, PlaylistStatus.ERROR_LOADING);
    }

    @Test
    public void saveWritesCurrentListToFilesOrReportsErrorSaving() {
        // Saving writes the current list, and loading it again recovers its id and items. A
        // missing file name or a missing current list ends as ERROR_SAVING.
        setCurrentPlaylist(list());
        send(new Intent(ACTION_SAVE, null, app, Audio485366_PlaylistManager.class).putExtra(EXTRA_FILENAME, FILE));
        assertEquals(BROADCAST_PLAYLIST_SAVED, last().getAction());
        setCurrentPlaylist(null);
        send(load(FILE));
        assertEquals("I", getCurrentPlaylist().id);
        assertEquals("Saved A", getCurrentPlaylist().getItem(0).title);

        send(new Intent(ACTION_SAVE, null, app, Audio485366_PlaylistManager.class));
        assertReport(BROADCAST_ERROR, PlaylistStatus.ERROR_SAVING);
        setCurrentPlaylist(null);
        send(new Intent(ACTION_SAVE, null, app, Audio485366_PlaylistManager.class).putExtra(EXTRA_FILENAME, FILE));
        assertReport(BROADCAST_ERROR, PlaylistStatus.ERROR_SAVING);
    }

    /**
     * Expanding rebuilds the list from the four resource arrays and keeps the current list's key
     * and id. Because the service held the original list, the service is switched to the expanded
     * one. The expanded broadcast comes before the saved one.
     */
    @Test
    public void expandBuildsListFromResourcesKeepingIdentityAndSaves() {
        final SoundboardService audio = device.service(SoundboardService.class);
        final Playlist original = list();
        audio.setPlaylist(original);
        setCurrentPlaylist(original);
        send(expand(true));
        final Playlist expanded = getCurrentPlaylist();
        assertEquals(BROADCAST_PLAYLIST_EXPANDED, got.get(0).getAction());
        assertEquals(BROADCAST_PLAYLIST_SAVED, got.get(1).getAction());
        assertEquals("K", expanded.key);
        assertEquals("I", expanded.id);
        assertEquals(4, expanded.size());
        assertEquals("chime.ogg", expanded.urlAt(0));
        assertEquals("Double Beep", expanded.getItem(1).title);
        assertSame(expanded, audio.getPlaylist());
        assertTrue(app.getFileStreamPath(FILE).exists());

        setCurrentPlaylist(null);
        send(expand(false));
        assertReport(BROADCAST_ERROR, PlaylistStatus.ERROR_EXPANDING);
    }

    @Test
    public void cancelEndsLoadAndExpansionAsCancelled() throws Exception {
        writeList(System.currentTimeMillis());
        final SoundboardService audio = device.service(SoundboardService.class);
        final Playlist playing = list();
        audio.setPlaylist(playing);
        // The cancel goes straight to onStartCommand before the load. Both the later load and the
        // later expand then end as cancelled.
        device.service(Audio485366_PlaylistManager.class)
                .onStartCommand(new Intent(ACTION_CANCEL, null, app, Audio485366_PlaylistManager.class), 0, 1);

        send(load(FILE));
        assertReport(BROADCAST_ERROR, PlaylistStatus.CANCELLED_LOADING);
        // A cancelled load sets no current list and leaves the service on the list it was playing.
        assertNull(getCurrentPlaylist());
        assertSame(playing, audio.getPlaylist());

        setCurrentPlaylist(playing);
        got.clear();
        send(expand(false));
        // A cancelled expand sends only the cancelled report, with no expanded or saved broadcast.
        assertEquals(1, got.size());
        assertReport(BROADCAST_ERROR, PlaylistStatus.CANCELLED_EXPANDING);
        assertSame(playing, getCurrentPlaylist());
    }

    @Test
    public void screenLoadsSavedListRefreshesAndSavesOnLeaving() throws Exception {
        writeList(System.currentTimeMillis());
        // The screen's stored modes; the list it shows must take SHUFFLE and ALL_TRACKS from them.
        app.getSharedPreferences("com.mivorio.dev786971.exampleuser.app916758.AudioActivity", 0).edit()
                .putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ALL_TRACKS").commit();
        final ActivityController<Audio485366> screen = Robolectric.buildActivity(Audio485366.class).setup().visible();
        final MenuItem refresh = shadowOf(screen.get()).getOptionsMenu().findItem(R.id.refresh);
        assertNotNull(refresh);
        assertEquals(ACTION_LOAD, shadowOf(app).peekNextStartedService().getAction());
        device.run();
        Playlist shown = shown(screen.get());
        assertEquals("Saved B", shown.getItem(1).title);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, shown.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, shown.repeatMode);

        // Refresh keeps its action view expanded while the rebuild runs and collapses it once the
        // intents are handled. Afterwards row 3 is the resource track Hello.
        screen.get().onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        device.run();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals("Hello", shown(screen.get()).getItem(3).title);

        // The file is deleted first, so its existence afterwards proves that leaving the screen
        // saved it again.
        app.deleteFile(FILE);
        screen.pause().stop();
        device.run();
        assertTrue(app.getFileStreamPath(FILE).exists());
        screen.restart();
        assertEquals(ACTION_LOAD, shadowOf(app).peekNextStartedService().getAction());
        device.run();

        screen.stop();
        device.run();
        // After an expand request is handled while the screen is stopped, a restart starts an
        // expand instead of a load.
        send(expand(false));
        screen.restart();
        assertEquals(ACTION_EXPAND, shadowOf(app).peekNextStartedService().getAction());
    }

    @Test
    public void screenRebuildsStaleListFromResources() throws Exception {
        // The saved list is two days old, so the screen first hears not-loaded and then shows the
        // four resource tracks.
        writeList(System.currentTimeMillis() - 2 * DAY);
        final Audio485366 screen = Robolectric.buildActivity(Audio485366.class).setup().visible().get();
        device.run();
        assertEquals(BROADCAST_PLAYLIST_NOT_LOADED, got.get(0).getAction());
        assertEquals("chime.ogg", shown(screen).urlAt(0));
        assertEquals(4, shown(screen).size());
    }

    @Test
    public void loadIntentOfAnyAgeHandsListToWaitingPlayback() throws Exception {
        writeList(System.currentTimeMillis() - 2 * DAY);
        final SoundboardService audio = device.service(SoundboardService.class);
        // The load intent is created by the manager itself. The play intent carries it so that the
        // service can fetch list "I" before it plays track index 1.
        final PendingIntent reload = PendingIntent.getService(app, 1, createLoadIntent(app, FILE),
                PendingIntent.FLAG_IMMUTABLE);
        device.deliver(new Intent(audio.getPlayAction(), null, app, SoundboardService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, "I")
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, reload));
        device.run();
        // The list is used although a load with the one-day maximum age would report this file as
        // stale.
        assertEquals("I", audio.getPlaylist().id);
        assertEquals(1, audio.getPlaylist().getCurrentIndex());
    }

    private static Playlist list() {
        final Playlist p = new Playlist();
        p.key = "K";
        p.id = "I";
        p.items.add(new AudioItem("Saved A", "a.ogg", "", AudioItem.TYPE_FILE));
        p.items.add(new AudioItem("Saved B", "b.ogg", "", AudioItem.TYPE_FILE));
        return p;
    }

    /**
     * Serializes the list with PlaylistLoader.save, parses that output as JSON and overwrites
     * "saved" with savedAt. For example, now minus two days exceeds DAY.
     */
    private void writeList(long savedAt) throws Exception {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new Playlist.PlaylistLoader(list()).save(new DataOutputStream(bytes));
        write(new JSONObject(bytes.toString("UTF-8")).put("saved", savedAt).toString());
    }

    /**
     * Writes raw text, so tests can also store broken JSON.
     */
    private void write(String text) throws Exception {
        try (OutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    /**
     * With a null file, the file name extra holds null, which the load test expects to end in
     * BROADCAST_ERROR.
     */
    private Intent load(String file) {
        return new Intent(ACTION_LOAD, null, app, Audio485366_PlaylistManager.class)
                .putExtra(EXTRA_FILENAME, file).putExtra(EXTRA_MAX_AGE_MILLISECS, DAY);
    }

    private Intent expand(boolean save) {
        return new Intent(ACTION_EXPAND, null, app, Audio485366_PlaylistManager.class)
                .putExtra(EXTRA_FILES_RES_ID, R.array.Audio485366_track_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.Audio485366_track_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio485366_track_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio485366_track_types)
                .putExtra(EXTRA_FILENAME, FILE).putExtra(EXTRA_SAVE_AFTER_EXPANDING, save);
    }

    /**
     * deliver runs the manager's work right away on this thread. idle then runs the main-looper
     * posts through which local broadcasts reach the recorder.
     */
    private void send(Intent intent) {
        device.deliver(intent);
        DeviceHost.idle();
    }

    private Intent last() {
        return got.get(got.size() - 1);
    }

    private void assertReport(String action, PlaylistStatus status) {
        assertEquals(action, last().getAction());
        assertEquals(status.name(), last().getStringExtra(EXTRA_STATUS));
        assertEquals(status, readStatus(app));
    }

    /**
     * Reads the playlist held by the screen's adapter, that is, the list the screen displays.
     */
    private static Playlist shown(Audio485366 screen) {
        return ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).playlist;
    }
}
