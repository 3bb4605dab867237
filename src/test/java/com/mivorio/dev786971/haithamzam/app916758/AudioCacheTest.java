package com.mivorio.dev786971.haithamzam.app916758;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

/**
 * Downloads, the cache files and the screen's cache actions (context groups 11 to 19), against a
 * local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Prefix of the action and extra names the app broadcasts and reads; every lookup below joins
     * it with a suffix.
     */
    private static final String P = "com.mivorio.dev100000.sampleapp.app100000.";
    /**
     * Served for every path, and compared byte for byte with the cached file.
     */
    private static final byte[] BODY = "OggS test audio".getBytes();

    private DeviceHost device;
    private HttpServer server;
    /**
     * volatile because the server thread writes it and the test thread reads it.
     */
    private volatile String accept;
    /**
     * sent opens once /slow has flushed its first half; release lets that handler write the rest.
     */
    private final CountDownLatch sent = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    private final List<Intent> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        device = new DeviceHost();
        // Background work of AsyncTasks runs on the calling thread, so it has ended by the time
        // the next line of a test runs.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // putCacheMap is static, so its maps can outlive one test; clearing each name keeps
        // earlier entries out.
        for (String name : new String[] { "audio_cache.dat", "Audio485366_cache.dat", "other.dat" }) {
            AudioCacheService.putCacheMap(name, null);
        }
        // Port 0 lets the OS pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
        // The receiver hears FileDownloader's CANCELLED and four AudioCache broadcasts.
        // CATEGORY_DEFAULT is added so that intents carrying that category still match.
        final IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.CANCELLED");
        for (String action : new String[] { "DOWNLOADED", "ERROR", "DELETED", "ALREADY_IN_CACHE" }) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(device.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() throws Exception {
        // Opens the latch before stopping the server, so a waiting /slow handler finishes at once
        // instead of after its 5 second wait.
        release.countDown();
        server.stop(0);
    }

    /** /page* answers HTML, /gone* 404, /slow* half the body until released; else audio. */
    private void serve(HttpExchange exchange) throws IOException {
        // Holds the Accept header of the latest request only.
        accept = exchange.getRequestHeaders().getFirst("Accept");
        final String path = exchange.getRequestURI().getPath();
        final boolean slow = path.startsWith("/slow");
        exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/ogg");
        // /slow declares twice the body length, so the client keeps reading until the second
        // write; /gone still sends the body with its 404.
        exchange.sendResponseHeaders(path.startsWith("/gone") ? 404 : 200, slow ? 2 * BODY.length : BODY.length);
        final OutputStream out = exchange.getResponseBody();
        out.write(BODY);
        if (slow) {
            out.flush();
            sent.countDown();
            try {
                // Waits at most 5 seconds, then writes the second half anyway.
                release.await(5, SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            out.write(BODY);
        }
        exchange.close();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Opens the screen, with a saved playlist of remote files at these paths when there are any. */
    private ActivityController<Audio485366> open(String... paths) throws IOException {
        final AudioItem[] items = new AudioItem[paths.length];
        for (int i = 0; i < paths.length; i++) {
            // Each path becomes a remote file item whose url points at this server.
            items[i] = new AudioItem(paths[i], url(paths[i]), "", AudioItem.TYPE_FILE);
        }
        return device.open(items);
    }

    private Intent cacheAction(String action) {
        // An explicit intent to AudioCacheService with the given action; tests pass it to
        // device.deliver.
        return new Intent(P + "AudioCache.action." + action, null, device.app, AudioCacheService.class);
    }

    /** The last AudioCache broadcast of that action naming the uri (any, for a null uri). */
    private Intent heard(String action, String uri) {
        // Scans the whole list, so the latest match wins; returns null if none matches.
        Intent found = null;
        for (Intent intent : heard) {
            if (intent.getAction().equals(P + "AudioCache.broadcast." + action)
                    && (uri == null || uri.equals(intent.getStringExtra(P + "extra.FROM_URI")))) {
                found = intent;
            }
        }
        return found;
    }

    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 5 seconds, idling the main looper between checks, and then asserts the
        // condition so that a timeout fails the test.
        final long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            DeviceHost.idle();
            Thread.sleep(5);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void downloadLandsInTheCacheAndHtmlOrFailedAnswersAreErrors() throws Exception {
        final AudioCacheService cache = device.service(AudioCacheService.class);
        final NotificationManager notifications = device.app.getSystemService(NotificationManager.class);
        final String page = url("/page.ogg");
        final String gone = url("/gone.ogg");
        final String audio = url("/a.ogg");
        cache.download(page);
        cache.download(gone);
        cache.download(audio);

        // Delivering only the first started-service intent processes the /page download alone; its
        // HTML content type makes it an error, and no file is kept.
        device.deliver(shadowOf(device.app).getNextStartedService());
        DeviceHost.idle();
        assertEquals(CacheItem.CacheStatus.ERROR, cache.getCacheItem(page).status);
        assertFalse(new File(cache.getFilePath(page)).exists());
        assertTrue(heard("ERROR", null).getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        // The other downloads still run: the progress notification stays until they end.
        assertNotNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));

        // Running the rest finishes /gone, which fails with the 404 in its message, and /a.ogg,
        // which lands under filesDir/audio_cache.
        device.run();
        assertEquals(CacheItem.CacheStatus.ERROR, cache.getCacheItem(gone).status);
        assertTrue(heard("ERROR", null).getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
        final File file = new File(cache.getFilePath(audio));
        assertEquals(new File(device.app.getFilesDir(), "audio_cache"), file.getParentFile());
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        // accept holds the header of the latest request, which is the /a.ogg download.
        assertEquals("audio/*", accept);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getCacheItem(audio).status);
        assertTrue(cache.isCached(audio));
        assertEquals(file.getPath(), heard("DOWNLOADED", audio).getStringExtra(P + "extra.TO_PATH"));
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
        assertTrue(shadowOf(cache).isForegroundStopped());

        // A file already in the cache is not downloaded again, so no progress notification shows.
        cache.download(audio);
        DeviceHost.idle();
        assertNotNull(heard("ALREADY_IN_CACHE", audio));
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void downloadThenPlayPlaysTheTrackOnceItIsDownloaded() throws Exception {
        final Audio485366 activity = open("/a.ogg").get();
        final SoundboardService player = device.service(SoundboardService.class);
        // Group 11 on row 0 queues the download; playback waits for it, so the player is still
        // idle here.
        DeviceHost.pick(activity, 0, 11);
        assertFalse(player.isPlaying());

        device.run();
        assertTrue(device.service(AudioCacheService.class).isCached(url("/a.ogg")));
        assertTrue(player.isPlaying());
        assertEquals(url("/a.ogg"), player.getCurrentItem().url);
    }

    @Test
    public void cancelStopsTheRunningDownloadAndLeavesNoFile() throws Exception {
        final Audio485366 activity = open("/slow.ogg").get();
        final AudioCacheService cache = device.service(AudioCacheService.class);
        final String slow = url("/slow.ogg");
        // Group 12 on row 0 starts the /slow download, which the next lines hand to a real
        // FileDownloader.
        DeviceHost.pick(activity, 0, 12);
        // The device's downloader runs the request on its worker thread.
        final FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        downloader.onStartCommand(shadowOf(device.app).getNextStartedService(), 0, 1);
        // Once sent opens, the download is blocked partway through, with half the body received.
        assertTrue(sent.await(5, SECONDS));

        // Group 13 asks for the cancel while the worker is still blocked; onDestroy follows before
        // the worker ends.
        DeviceHost.pick(activity, 0, 13);
        downloader.onStartCommand(shadowOf(device.app).getNextStartedService(), 0, 2);
        downloader.onDestroy();
        final LongSupplier cancels = () -> heard.stream().filter(i -> i.getAction().endsWith("FileDownloader.broadcast.CANCELLED")).count();
        DeviceHost.idle();
        // No CANCELLED arrives while the worker is blocked; the broadcast waits for the worker to
        // finish.
        assertEquals(0, cancels.getAsLong());
        release.countDown();
        // One CANCELLED, when the worker ends.
        waitUntil(() -> cancels.getAsLong() == 1);
        // A cancelled download leaves its entry CANCELLED, with no cached flag and no file.
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getCacheItem(slow).status);
        assertFalse(cache.isCached(slow));
        assertFalse(new File(cache.getFilePath(slow)).exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        final Audio485366 activity = open("/a.ogg", "/b.ogg").get();
        final AudioCacheService cache = device.service(AudioCacheService.class);
        final String[] urls = { url("/a.ogg"), url("/b.ogg") };
        cache.download(urls[0]);
        cache.download(urls[1]);
        device.run();
        final String[] paths = { cache.getFilePath(urls[0]), cache.getFilePath(urls[1]) };

        // Group 19 on row 0 and a DELETE action naming b run together; afterwards both files are
        // gone and both entries are READY.
        DeviceHost.pick(activity, 0, 19);
        device.deliver(cacheAction("DELETE").putExtra(P + "extra.FROM_URI", urls[1]));
        DeviceHost.idle();
        for (int i = 0; i < 2; i++) {
            assertFalse(new File(paths[i]).exists());
            assertFalse(cache.isCached(urls[i]));
            assertEquals(CacheItem.CacheStatus.READY, cache.getCacheItem(urls[i]).status);
            assertEquals(paths[i], heard("DELETED", urls[i]).getStringExtra(P + "extra.TO_PATH"));
        }
    }

    @Test
    public void cacheFilesOutliveTheServiceAndTheScreenMergesItsOwnFile() throws Exception {
        final String a = url("/a.ogg");
        final String b = url("/b.ogg");
        final AudioCacheService first = device.service(AudioCacheService.class);
        first.download(a);
        device.run();
        // SAVE_CACHE writes the current entries, which hold only a at this point, to
        // Audio485366_cache.dat.
        device.deliver(cacheAction("SAVE_CACHE").putExtra(P + "extra.FILENAME", "Audio485366_cache.dat"));
        device.run();
        // The default file gets b alone; it is saved when its downloads end.
        first.switchToFile("audio_cache.dat", false);
        first.download(b);
        device.run();
        final String pathB = first.getFilePath(b);
        // Destroying the service and clearing both maps forces the next DeviceHost to read
        // everything back from disk.
        first.onDestroy();
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService.putCacheMap("Audio485366_cache.dat", null);

        device = new DeviceHost();
        final AudioCacheService second = device.service(AudioCacheService.class);
        // Opening the screen merges Audio485366_cache.dat into the current cache and removes that
        // file, so both a and b are found.
        open();
        assertTrue(second.isCached(a));
        assertTrue(second.isCached(b));
        assertEquals(pathB, second.getFilePath(b));
        assertFalse(device.app.getFileStreamPath("Audio485366_cache.dat").exists());

        // LOAD_CACHE reads the current file again: its entries win over unsaved ones, entries
        // held only in memory stay.
        second.setProgress(b, 42);
        device.deliver(cacheAction("LOAD_CACHE"));
        device.run();
        // The 42 set in memory is replaced by the 0 read back from the file.
        assertEquals(0, second.getCacheItem(b).progress);
        assertTrue(second.isCached(a));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        final String a = url("/a.ogg");
        final AudioCacheService cache = device.service(AudioCacheService.class);
        // Switches the cache to other.dat, so the download queued next belongs to that file.
        cache.switchToFile("other.dat", false);
        device.run();
        cache.download(a);
        // The screen's connection saves other.dat and switches to audio_cache.dat before the
        // download runs.
        open();

        // Reading other.dat from disk shows the finished download recorded there, while the
        // service, now on audio_cache.dat, has no entry for a.
        final AudioCacheMap other = AudioCacheLoader.readFile(device.app, "other.dat");
        assertTrue(other.isCached(a));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, other.getStatus(a));
        assertTrue(new File(other.getFilePath(a)).exists());
        assertFalse(cache.hasEntry(a));
        assertNotNull(heard("DOWNLOADED", a));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void playPauseStopAndResetProgressGroups() throws Exception {
        final Audio485366 activity = open().get();
        final SoundboardService player = device.service(SoundboardService.class);
        final AudioCacheService cache = device.service(AudioCacheService.class);
        // Group 14 on row 1 starts playback at index 1.
        DeviceHost.pick(activity, 1, 14);
        device.run();
        assertTrue(player.isPlaying());
        assertEquals(1, player.getPlaylist().getCurrentIndex());

        final String url = player.getCurrentItem().url;
        cache.setProgress(url, 40);
        // Advances the main looper by 1000 ms so the player's position moves to at least 1000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(player.getPosition() >= 1000);
        // Group 18 resets both the position and the cache progress of the current url to 0.
        DeviceHost.pick(activity, 1, 18);
        DeviceHost.idle();
        assertEquals(0, player.getPosition());
        assertEquals(0, cache.getCacheItem(url).progress);

        // Group 16 pauses, group 15 on row 2 plays index 2, and group 17 stops.
        DeviceHost.pick(activity, 1, 16);
        device.run();
        assertTrue(player.isPaused());
        DeviceHost.pick(activity, 2, 15);
        device.run();
        assertTrue(player.isPlaying());
        assertEquals(2, player.getPlaylist().getCurrentIndex());
        DeviceHost.pick(activity, 2, 17);
        device.run();
        assertTrue(player.isStopped());
    }

    @Test
    public void cacheSyncDropsTheFlagOfAMissingFile() throws Exception {
        // External storage is reported as mounted before the screen opens.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final ActivityController<Audio485366> screen = open("/a.ogg", "/b.ogg");
        final AudioCacheService cache = device.service(AudioCacheService.class);
        final String kept = url("/a.ogg");
        final String lost = url("/b.ogg");
        cache.download(kept);
        cache.download(lost);
        device.run();
        // The file of b is deleted behind the service's back, while its entry still says cached.
        assertTrue(new File(cache.getFilePath(lost)).delete());

        // Coming back to the screen binds the cache again, which starts the sync.
        screen.pause().stop().restart().start().resume();
        device.run();
        assertTrue(cache.isCached(kept));
        // After the sync, a keeps its flag and b, whose file is missing, loses its flag.
        assertFalse(cache.isCached(lost));
    }
}

