/*
 * Robolectric tests that open the playlist activity Audio485366 through a DeviceHost with given
 * AudioItem rows, then drive it by row and menu group and check the menus, dialogs, toasts,
 * started intents and saved default sounds that result. Info fetches run on the calling thread
 * (set up in setUp), while their results, and the work behind other actions, are delivered by
 * DeviceHost.idle or device.run before each check. Two tests start a local HttpServer on a free
 * port, either to serve a status page or a sound file, and stop it in a finally block. The fields
 * status and page are shared with the server's handler thread.
 */
package com.mivorio.dev786971.haithamzam.app916758;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Track info, ringtones and sharing, through the playlist screen.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Line separator used to build the expected multi-line texts of the live stream's info dialog.
     */
    private static final String NL = System.lineSeparator();

    /**
     * Created fresh for each test in setUp; its app field is the application whose content
     * resolver, assets and permission shadows the tests use.
     */
    private DeviceHost device;
    /** The live stream server's answer for its status page. */
    private volatile int status;
    /**
     * Body served at /7.html; volatile because the HttpServer handler reads it on its own thread
     * while the test changes it between fetches.
     */
    private volatile String page;

    @Before
    public void setUp() {
        device = new DeviceHost();
        // Reports a mounted external volume, so the paths that save sounds into shared folders see
        // storage as available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Info fetches run as soon as they start; their results still arrive through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * With no items, DeviceHost picks the rows; the tests rely on that default list having Chime
     * at row 0 and Double Beep at row 1.
     */
    private Audio485366 start(AudioItem... items) throws IOException {
        return device.open(items).get();
    }

    /** Each menu entry as "group title", after checking it carries the row. */
    private static List<String> longPress(Audio485366 activity, int row, String header) {
        // Builds the row's context menu as a long press would, so entries can be read without
        // touching input.
        final ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        assertEquals(header, menu.getHeaderTitle());
        final List<String> entries = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            // Each entry's item id is the row index and its group id is the action, as
            // DeviceHost.pick uses them: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
            assertEquals(row, item.getItemId());
            entries.add(item.getGroupId() + " " + item.getTitle());
        }
        return entries;
    }

    /**
     * Asks for a row's info: the progress dialog shows until the fetch ends. Returns the info
     * dialog's title, artist, album, year, stream and description (null when hidden), or null
     * when no info dialog opens.
     */
    private static List<String> trackInfo(Audio485366 activity, int row) {
        // The progress dialog must already be showing here, before the looper runs, so it appears
        // before any result arrives.
        DeviceHost.pick(activity, row, 6);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // Delivers the finished fetch; afterwards the progress dialog (id 3) must be gone, and the
        // info dialog is id 2 when the fetch gave something to show.
        DeviceHost.idle();
        // Robolectric's removeDialog forgets a dialog without closing it.
        assertNull(shadowOf(activity).getDialogById(3));
        final Dialog info = shadowOf(activity).getDialogById(2);
        if (info == null) {
            return null;
        }
        assertTrue(info.isShowing());
        final List<String> texts = new ArrayList<>();
        // Read in the order the return value documents; hidden views map to null, so a test can
        // tell an empty field from a field that is not shown.
        for (int id : new int[] { R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text }) {
            final TextView text = info.findViewById(id);
            texts.add(text.getVisibility() == View.VISIBLE ? text.getText().toString() : null);
        }
        // Robolectric prepares a dialog only when creating it, so the next request gets a new one.
        activity.removeDialog(2);
        return texts;
    }

    @Test
    public void longPressOffersTrackActionsUnderItsTitle() throws IOException {
        final Audio485366 activity = start();
        assertEquals(asList("6 Track info", "1 Set as ringtone", "2 Set as notification sound",
                "3 Set as alarm sound", "4 Share"), longPress(activity, 1, "Double Beep"));

        // With no phone radio, the ringtone entry (group 1) drops out and the other four keep
        // their order.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertEquals(asList("6 Track info", "2 Set as notification sound", "3 Set as alarm sound", "4 Share"),
                longPress(activity, 0, "Chime"));
    }

    @Test
    public void localTrackInfoShowsFileMetadata() throws IOException {
        // The asset is opened anew for each read, so its descriptor is keyed by a fixed name.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // Only artist and year are set, so the album field stays hidden (null); the stream field
        // is hidden for a file, and the description comes from the default Chime row.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), METADATA_KEY_YEAR, "1999");
        final Audio485366 activity = start();

        assertEquals(asList("Chime", "Ann", null, "1999", null, "A soft falling chime"),
                trackInfo(activity, 0));

        // Rotated while the info is fetched: the host restores the progress dialog before the
        // saved list has loaded again, and the fetch starts anew.
        final ActivityController<Audio485366> screen = device.open(new AudioItem("Bell", "chime.ogg", "", AudioItem.TYPE_FILE));
        DeviceHost.pick(screen.get(), 0, 6);
        final Audio485366 rotated = screen.recreate().get();
        // Calls onPrepareDialog for the progress dialog (id 3) directly on the recreated activity,
        // then idles so the restarted fetch's result reaches a new info dialog (id 2).
        rotated.onPrepareDialog(3, new ProgressDialog(rotated));
        DeviceHost.idle();
        final TextView artist = shadowOf(rotated).getDialogById(2).findViewById(R.id.artist_text);
        assertEquals("Ann", artist.getText().toString());
    }

    @Test
    public void remoteFileInfoIsReadFromItsUrl() throws IOException {
        // Port 1 needs no server: the retriever shadow answers for this exact URL string, as
        // registered by addMetadata.
        final String url = "http://127.0.0.1:1/x.ogg";
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_ALBUMARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_ALBUM, "Live");
        final Audio485366 activity = start(new AudioItem("Remote", url, "", AudioItem.TYPE_FILE));

        // With no artist key set, the artist field shows the album artist "Band"; the year stays
        // hidden.
        assertEquals(asList("Remote", "Band", "Live", null, null, null), trackInfo(activity, 0));
    }

    @Test
    public void liveStreamInfoComesFromStatusPageUntilItFails() throws IOException {
        status = 200;
        // Comma-separated status fields, traced through the expected texts below: 12 listeners, 1
        // shown as online, 30 peak, 100 max, 8 unique, 128 kbps, and the rest, commas included, is
        // the current song.
        page = "<html><body>12,1,30,100,8,128,Band - Song, live</body></html>";
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html is served, yet rows at /a and /b both get info, so the activity asks for
        // that path on the stream's own host and port.
        server.createContext("/7.html", exchange -> {
            final byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            final String base = "http://127.0.0.1:" + server.getAddress().getPort();
            final Audio485366 activity = start(new AudioItem("Radio", base + "/a", "Talk", AudioItem.TYPE_LIVE),
                    new AudioItem("Other", base + "/b", "", AudioItem.TYPE_LIVE));

            // The title joins the item's title, a blank line and the current song; the stream
            // field lists the parsed numbers; "Talk" is the item's own description.
            assertEquals(asList("Radio" + NL + NL + "Band - Song, live", null, null, null,
                    "Status: online" + NL + "Listeners: 12 (8 unique)" + NL + "Peak listeners: 30" + NL
                            + "Max listeners: 100" + NL + "Bitrate: 128 kbps", "Talk"),
                    trackInfo(activity, 0));

            // A page without status data shows the item's own info.
            page = "<html><body>down for maintenance</body></html>";
            // A page whose body has no status data is recorded in lastBadHtml by URL, and the
            // dialog falls back to the item's title alone.
            assertEquals(asList("Other", null, null, null, null, null), trackInfo(activity, 1));
            assertEquals(base + "/b", activity.lastBadHtml);

            // A 404 opens no dialog at all, shows a toast, and still records the URL in
            // lastBadHtml.
            status = 404;
            assertNull(trackInfo(activity, 0));
            assertEquals("Unable to get track info.", ShadowToast.getTextOfLatestToast());
            assertEquals(base + "/a", activity.lastBadHtml);

            // Once the server is down the connection fails, and unlike the 404 case the item's own
            // title and description are shown.
            server.stop(0);
            assertEquals(asList("Radio", null, null, null, null, "Talk"), trackInfo(activity, 0));
        } finally {
            // Also runs when an assertion fails before the stop above, so the port is never left
            // open.
            server.stop(0);
        }
    }

    /**
     * Confirms the latest AlertDialog after checking its message, then idles so the work the
     * positive button starts has finished before the next check.
     */
    private static void agree(String message) {
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        DeviceHost.idle();
    }

    /** Checks that the default sound of that type is a copy of the asset, in that shared folder. */
    private void assertDefaultSound(int type, String folder, String asset) throws IOException {
        // Resolves the current default URI for the type and reads its DATA column, which holds the
        // saved file's path.
        try (Cursor cursor = device.app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(
                device.app, type), new String[] { MediaStore.MediaColumns.DATA }, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            final File file = new File(cursor.getString(0));
            // MediaStore may add a suffix to keep the name unique.
            assertEquals(folder, file.getParentFile().getName());
            assertTrue(file.getName().startsWith(asset.replace(".ogg", "")));
            // Equal length to the packaged asset shows the whole sound was copied, not just the
            // name.
            assertEquals(device.app.getAssets().openFd("audio/" + asset).getLength(), file.length());
        }
    }

    /** What the system answers when the app asks whether it may write system settings. */
    private void writeSettings(int mode) {
        // Sets the WRITE_SETTINGS app op for this uid and package, the answer the activity gets
        // when it checks that permission.
        shadowOf(device.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), device.app.getPackageName(), mode);
    }

    @Test
    public void setsDefaultSoundOnceSettingsAndStorageAreAllowed() throws IOException {
        final ShadowApplication app = shadowOf(device.app);
        writeSettings(AppOpsManager.MODE_ALLOWED);
        app.grantPermissions(WRITE_EXTERNAL_STORAGE);
        final Audio485366 activity = start();
        // Both permissions are already allowed, so choosing notification (group 2) for Chime saves
        // it without any dialog once device.run finishes the copy.
        DeviceHost.pick(activity, 0, 2);
        device.run();
        assertDefaultSound(RingtoneManager.TYPE_NOTIFICATION, "Notifications", "chime.ogg");

        writeSettings(AppOpsManager.MODE_ERRORED);
        app.denyPermissions(WRITE_EXTERNAL_STORAGE);
        shadowOf(device.app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        // With settings and storage both refused, a ringtone request (group 1) for Double Beep
        // asks for settings first, then leads to the settings screen with request code 50.
        DeviceHost.pick(activity, 1, 1);
        agree("Permission to modify system settings is needed to set this sound.");
        final ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(50, settings.requestCode);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        writeSettings(AppOpsManager.MODE_ALLOWED);
        // Even a cancelled return re-checks the app op, now allowed, and moves on to explaining
        // storage before requesting it with code 1.
        activity.onActivityResult(50, Activity.RESULT_CANCELED, null);
        agree("Storage permission is needed to save this sound.");
        final ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertEquals(asList(WRITE_EXTERNAL_STORAGE), asList(request.requestedPermissions));

        app.grantPermissions(WRITE_EXTERNAL_STORAGE);
        // Granting storage resumes the pending ringtone request, so beep.ogg, the Double Beep
        // sound, becomes the default ringtone.
        activity.onRequestPermissionsResult(1, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED });
        device.run();
        assertDefaultSound(RingtoneManager.TYPE_RINGTONE, "Ringtones", "beep.ogg");

        // A remote file is copied from its URL.
        final byte[] sound = device.app.getAssets().open("audio/tone.ogg").readAllBytes();
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone.ogg", exchange -> {
            exchange.sendResponseHeaders(200, sound.length);
            exchange.getResponseBody().write(sound);
            exchange.close();
        });
        server.start();
        try {
            final Audio485366 remote = start(new AudioItem("Remote",
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/tone.ogg", "", AudioItem.TYPE_FILE));
            DeviceHost.pick(remote, 0, 3);
            device.run();
            assertDefaultSound(RingtoneManager.TYPE_ALARM, "Alarms", "tone.ogg");
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void refusesLiveStreamsAndRingtonesWithoutPhone() throws IOException {
        // Storage is granted, so both refusals below come from the stream type and the missing
        // phone, not from permissions.
        shadowOf(device.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        final Audio485366 activity = start(new AudioItem("Radio", "http://127.0.0.1:1/live", "", AudioItem.TYPE_LIVE),
                new AudioItem("Chime", "chime.ogg", "", AudioItem.TYPE_FILE));
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);

        DeviceHost.pick(activity, 0, 3);
        assertEquals("A live stream cannot be set as alarm sound.", ShadowToast.getTextOfLatestToast());
        DeviceHost.pick(activity, 1, 1);
        assertEquals("This device cannot make phone calls, so a ringtone cannot be set.",
                ShadowToast.getTextOfLatestToast());
        // Neither refused request started a service to save a sound.
        assertNull(shadowOf(device.app).getNextStartedService());
    }

    /**
     * Returns the text of the next share intent, failing if the next started activity is not
     * ACTION_SEND.
     */
    private static String shared(Audio485366 activity) {
        final Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareSaysWhatIsPlayedOrTheScreensName() throws IOException {
        final AudioItem song = new AudioItem("Song", "http://127.0.0.1:1/song.ogg", "", AudioItem.TYPE_FILE);
        song.artist = "Ann";
        song.year = "1999";
        // The second row has an empty title and URL, which exercises the fallback text.
        final Audio485366 activity = start(song, new AudioItem("", "", "Only words", AudioItem.TYPE_FILE));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        // The options-menu share builds "Listening to" with the title, then artist and year in
        // parentheses, then the URL.
        assertEquals("Listening to Song (Ann, 1999) http://127.0.0.1:1/song.ogg", shared(activity));
        DeviceHost.pick(activity, 1, 4);
        // Sharing a row with an empty title falls back to "Listening to Sounds".
        assertEquals("Listening to Sounds", shared(activity));
    }
}
