/*
 * Runs an Android service that keeps a map of audio items keyed by URI, drives their downloads,
 * and loads, saves and merges that map through separate helper services, reporting each change as
 * a local broadcast. Commands arrive either through onStartCommand or as direct calls on the bound
 * instance. Work goes to FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater
 * by intents, and their results come back through four inner receivers registered in onCreate. The
 * active map, the current cache file name, the pending URI set and the active download count are
 * shared by all of these paths. Status changes stamp lastUpdateTime, and a save starts when the
 * last download ends or the service is destroyed, if that stamp is newer than the last completed
 * save.
 */
package com.mivorio.dev786971.haithamzam.app916758;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The inner receivers are non-static, so they read and write this instance's fields directly.
 * LocalBroadcastManager delivers to them on the main thread.
 */
public class AudioCacheService extends Service implements CacheCallbacks {

    /**
     * Set in onCreate. Every broadcast helper dereferences it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Name of the cache file whose map is active. While it is empty, startSaver and loadFile
     * ignore it, so nothing is saved or loaded under it until switchToFile sets a name.
     */
    String currentFileName = "";

    /**
     * URIs whose download was started here or reported as in progress. The set is created lazily
     * and reset to null whenever it empties, so readers must null-check it, as isDownloading does.
     */
    private Set<String> pendingDownloads;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Downloads started by startDownload and not yet ended. Each DOWNLOADED, CANCELLED or ERROR
     * result for a tracked URI decrements it, clamped at zero, and reaching zero saves if changed
     * and drops the foreground state. Example: two starts give 2; one DOWNLOADED leaves 1, and the
     * notification stays.
     */
    private int activeDownloads;

    /**
     * Routes map-level deletion results. isCache true is reported as a deletion; false reports the
     * path that could not be deleted as an error message.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String fileName, String filePath, boolean isCache) {
            if (isCache)
                broadcastDeleted(fileName, filePath);
            else
                broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, filePath));
        }
    };

    /**
     * Initial map built with the delete listener. onCreate replaces it if it is null or the shared
     * EMPTY instance, then attaches the status callback.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Every status change on the active map passes through here. Stamping lastUpdateTime first
     * marks the map dirty for saveIfChanged; the change is then broadcast and forwarded to the
     * optional listener.
     */
    private CacheCallbacks.CacheCallback statusListener = new CacheCallbacks.CacheCallback() {
        @Override
        public final void onCacheResult(String filename, CacheItem.CacheStatus status) {
            lastUpdateTime = System.currentTimeMillis();
            broadcastStatus(filename, status);
            if (listener != null) listener.onCacheResult(filename, status);
        }
    };

    /**
     * Optional extra receiver of status changes. When it is null, only the broadcast is sent.
     */
    private CacheCallbacks.CacheCallback listener;

    /**
     * Cache file whose load waits for the running save. The saver receiver starts it once the save
     * ends in any way, and loadFile clears it when that name is loaded directly.
     */
    private String queuedLoadFileName = "";
    /**
     * Names of the load and save in flight, empty when idle. They block a second start for the
     * same name and filter the helpers' results, so a result for any other name is ignored.
     */
    private String loadingFileName, savingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Timestamps in milliseconds. The map counts as changed only while lastUpdateTime is greater
     * than lastSaveTime; both start at zero, so a fresh instance has nothing to save.
     */
    private long lastSaveTime, lastUpdateTime;

    /**
     * Registry of maps keyed by cache file name, shared by every instance and by static callers.
     * It is created lazily as a ConcurrentHashMap, which rejects null keys and values.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Returns null for a null or empty name or before anything was registered; otherwise it
     * returns the stored map, or null if that name has none.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null)
            return cacheMaps.get(filename);
        return null;
    }

    /**
     * Registers a map under a non-empty name. A null map removes the entry instead, because a
     * ConcurrentHashMap cannot hold a null value. Null or empty names are ignored.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (map != null)
                    cacheMaps.put(filename, map);
                else
                    cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Reads the flag that markNotFound writes. fileName must not be null, because its length is
     * read first; an empty name gives false.
     */
    static boolean wasNotFound(Context context, String fileName) {
        if (fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null)
                return preferences.getBoolean("notfound_" + fileName, false);
        }
        return false;
    }

    /**
     * Records in private preferences, under the key notfound_ plus the name, that this cache file
     * was handled as not found. apply makes the flag visible in memory at once and writes it to
     * disk asynchronously.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The status travels as its enum name, so a receiver gets a string and not the enum value.
     */
    private void broadcastStatus(String fileName, CacheItem.CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev100000.sampleapp.app100000.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev100000.sampleapp.app100000.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev100000.sampleapp.app100000.extra.FILE", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty file name and no message extra, used when the failing helper
     * supplied no text.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev100000.sampleapp.app100000.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev100000.sampleapp.app100000.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error tied to one file or URI, with a readable message for the receiver.
     */
    final void broadcastErrorMessage(String fileName, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev100000.sampleapp.app100000.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev100000.sampleapp.app100000.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev100000.sampleapp.app100000.extra.FILE", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Announces a finished download with the source URI and the local path it was written to.
     */
    final void broadcastDownloaded(String uri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev100000.sampleapp.app100000.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev100000.sampleapp.app100000.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev100000.sampleapp.app100000.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Announces that a cache file's map is now in use, after either a plain load or a merge.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev100000.sampleapp.app100000.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev100000.sampleapp.app100000.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same extra keys as broadcastDownloaded, with the URI and the path of the removed
     * file.
     */
    final void broadcastDeleted(String uri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev100000.sampleapp.app100000.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev100000.sampleapp.app100000.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev100000.sampleapp.app100000.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by loader and saver cancellations; only the file name is sent.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev100000.sampleapp.app100000.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev100000.sampleapp.app100000.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance, through which clients call
        // the public methods directly.
        return new ServiceBinder<>(AudioCacheService.this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again after all
        // clients have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(AudioCacheService.this);
        // Initialised here because delete and startDownload consult NetworkChecker.isAvailable.
        NetworkChecker.init(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26 on. The id audio_cache must match the one given to the
        // builder in getNotificationBuilder, or the download notification cannot be posted on
        // those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The user-visible name of the channel.
            final CharSequence name = getString(R.string.audio_manager_notification_channel);
            final NotificationChannel mChannel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
            // Low importance, hidden on the lock screen, and no badge, light or vibration, so
            // progress updates stay quiet.
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        // Guards against a missing map or the shared EMPTY instance, so later setStatus calls
        // never write into a map shared elsewhere.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(mapListener);
        // This link is what turns map status changes into lastUpdateTime stamps and STATUS_CHANGE
        // broadcasts.
        cacheMap.statusCallback = statusListener;

        // Each receiver is created and registered only if this instance does not already hold one,
        // so it is never registered twice.
        if (downloaderReceiver == null) {
            // Listens for all five FileDownloader results; FileDownloaderReceiver tells them apart
            // by action.
            IntentFilter filter = new IntentFilter("com.mivorio.dev100000.sampleapp.app100000.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev100000.sampleapp.app100000.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev100000.sampleapp.app100000.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev100000.sampleapp.app100000.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev100000.sampleapp.app100000.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new AudioCacheService.FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev100000.sampleapp.app100000.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev100000.sampleapp.app100000.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev100000.sampleapp.app100000.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheService.AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // A newly registered saver receiver starts idle, so the first save is not blocked
                // by a stale name.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev100000.sampleapp.app100000.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev100000.sampleapp.app100000.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev100000.sampleapp.app100000.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev100000.sampleapp.app100000.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheService.AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Same for loads: no file counts as loading when the receiver is first registered.
                loadingFileName = "";
            }
        }

        // Listens for the results of AudioCacheUpdater, which records downloads made for a cache
        // file other than the current one.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev100000.sampleapp.app100000.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev100000.sampleapp.app100000.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev100000.sampleapp.app100000.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheService.AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no late result changes the map while it is being
        // released.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run before cacheMap is set to null, since startSaver needs a non-null map.
        // savingFileName was reset just above, so the same-name check cannot block this save.
        saveIfChanged();
        if (cacheMap != null) {
            // Detaching the callbacks stops a map still held in the static registry from calling
            // back into this destroyed instance.
            cacheMap.statusCallback = null;
            cacheMap.deleteListener = null;
        }
        // Setting the map to null makes the public accessors fall back to their empty results.
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Example: a status change at 5000 ms after a save at 4000 ms gives true; the SAVED result
     * arriving at 6000 ms makes it false again.
     */
    private boolean hasChangedSinceSave() {
        return lastUpdateTime > lastSaveTime;
    }

    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            // Saves under currentFileName. Nothing happens if that name is empty or a save under
            // it is already running.
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Built once and reused, so later updates only change the text and the bar. setOnlyAlertOnce
     * keeps repeated notify calls from alerting again, and setOngoing stops the user from
     * dismissing the notification.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(AudioCacheService.this.getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Adding a URI that is already present changes nothing, so the DOWNLOADING broadcast can
     * re-add a URI that was started here.
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(uri);
    }

    /**
     * Null-safe for both the set and the URI, so it returns false when nothing is pending.
     */
    final boolean isDownloading(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        // START and SET_ITEM do nothing beyond starting the service, which runs onCreate and
        // registers the receivers if the service was not already running.
        if (action.equals("com.mivorio.dev100000.sampleapp.app100000.AudioCache.action.START")) {
        } else if (action.equals("com.mivorio.dev100000.sampleapp.app100000.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev100000.sampleapp.app100000.extra.FILENAME");
            // A missing or empty name falls back to the current cache file. Example: with no extra
            // and currentFileName main, main is saved; if both are empty, startSaver ignores the
            // empty name.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;
            // With ONLY_IF_CHANGED set, the save runs only if a status change came after the last
            // completed save.
            final boolean onlyChanged = intent.getBooleanExtra("com.mivorio.dev100000.sampleapp.app100000.extra.ONLY_IF_CHANGED", false);
            if (!onlyChanged || hasChangedSinceSave())
                saveCache(fileName);
        } else if (action.equals("com.mivorio.dev100000.sampleapp.app100000.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev100000.sampleapp.app100000.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;
            // loadFile ignores the request if that name is already loading.
            loadFile(fileName);
        } else if (action.equals("com.mivorio.dev100000.sampleapp.app100000.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.mivorio.dev100000.sampleapp.app100000.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.mivorio.dev100000.sampleapp.app100000.extra.FROM_URI");
            boolean overwriteOk = intent.getBooleanExtra("com.mivorio.dev100000.sampleapp.app100000.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev100000.sampleapp.app100000.extra.AUTOPLAY", false);
            // The optional PendingIntent goes to the downloader, and it is sent once the file
            // arrives if autoplay is set.
            PendingIntent pending = intent.getParcelableExtra("com.mivorio.dev100000.sampleapp.app100000.extra.AUTOPLAY_INTENT");
            startDownload(uri, overwriteOk, autoplay, pending);
        } else if (action.equals("com.mivorio.dev100000.sampleapp.app100000.AudioCache.action.DELETE")) {
            final String uri = intent.getStringExtra("com.mivorio.dev100000.sampleapp.app100000.extra.FROM_URI");
            delete(uri);
        }
        // If the process is killed, the system does not recreate the service until a new start
        // command arrives, so downloads in flight are not resumed here.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    public final boolean hasEntry(String uri) {
        if (cacheMap != null)
            return cacheMap.hasEntry(uri);
        return false;
    }

    /**
     * Convenience for bound clients, with no overwrite, no autoplay and no PendingIntent; it
     * returns the result of startDownload.
     */
    public final boolean download(String uri) {
        return startDownload(uri, false, false, null);
    }

    public final boolean isCached(String uri) {
        if (cacheMap != null)
            return cacheMap.isCached(uri);
        return false;
    }

    /**
     * Returns true when the URI is cached and the network is reported available, whether or not a
     * file was removed; otherwise it returns false and changes nothing.
     */
    public final boolean delete(final String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0 && NetworkChecker.isAvailable() && cacheMap.isCached(uri)) {
            // The path comes from the map. An empty path skips deletion but still returns true
            // below.
            final String path = cacheMap.getFilePath(uri);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                // An existing file is deleted off the calling thread by FileDeleteTask. The map
                // changes only in the callback, and only if deletion succeeded, so a failure
                // leaves the item marked as downloaded.
                if (file.exists()) {
                    final FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean deleted) {
                            if (deleted) {
                                cacheMap.setDownloaded(uri, false);
                                cacheMap.setStatus(uri, CacheItem.CacheStatus.READY);
                                broadcastDeleted(uri, path);
                            } else
                                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                        }
                    };

                    FileDeleteTask deleter = new FileDeleteTask(callback);
                    deleter.execute(path);
                    return true;
                } else {
                    // A file that is already gone just resets the item to not downloaded and
                    // READY, with no broadcast.
                    cacheMap.setDownloaded(uri, false);
                    cacheMap.setStatus(uri, CacheItem.CacheStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    public final CacheItem getCacheItem(String uri) {
        if (cacheMap != null)
            return cacheMap.getItem(uri);
        // With no map, an empty item is returned instead of null.
        return CacheItem.empty();
    }

    public final void setStatus(String uri, CacheItem.CacheStatus status) {
        if (cacheMap != null)
            cacheMap.setStatus(uri, status);
    }

    /**
     * The flag is stored as the item's downloaded state in the map.
     */
    public final void setFlagged(String uri, boolean flagged) {
        if (cacheMap != null)
            cacheMap.setDownloaded(uri, flagged);
    }

    public final void setProgress(String uri, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(uri, progress);
    }

    public final String getFilePath(String uri) {
        if (cacheMap != null)
            return cacheMap.getFilePath(uri);
        // Returns an empty path rather than null when there is no map.
        return "";
    }

    void putForeground() {
        // Uses the same notification id as the progress updates, so those updates replace this
        // foreground notification instead of posting a second one.
        startForeground(R.id.audio_download_notification, getNotificationBuilder().setContentText("").build());
    }

    private void removeForeground() {
        // Passing true also removes the notification.
        stopForeground(true);
    }

    /**
     * Returns true if the URI is already pending, already cached with its file present, or newly
     * started. It returns false for a null or empty URI, a missing map, or no network.
     */
    public final boolean startDownload(String uri, boolean overwriteOk, boolean autoplay, PendingIntent autoplayIntent) {
        if (isDownloading(uri))
            return true;

        if (cacheMap != null && uri != null && uri.length() > 0) {
            // Only taken when the stored file still exists. A cached entry whose file was removed
            // falls through and is downloaded again.
            if (!overwriteOk && cacheMap.isCached(uri)) {
                final String filePath = cacheMap.getFilePath(uri);
                final File file = new File(filePath);
                if (file.exists()) {
                    cacheMap.setStatus(uri, CacheItem.CacheStatus.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev100000.sampleapp.app100000.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev100000.sampleapp.app100000.extra.FROM_URI", uri);
                    intent.putExtra("com.mivorio.dev100000.sampleapp.app100000.extra.TO_PATH", filePath);
                    broadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
            // Without a network nothing is queued, and the method falls through to return false.
            if (NetworkChecker.isAvailable()) {
                cacheMap.setStatus(uri, CacheItem.CacheStatus.QUEUED);
                // Creates the cache directory if needed; an existing directory is left as it is.
                final File dir = new File(cacheMap.getDirectory());
                dir.mkdirs();
                // The generated name is stored first and then read back with getFilePath, so the
                // downloader gets exactly the path the map holds.
                String filePath = cacheMap.createFileName(uri);
                cacheMap.setFileName(uri, filePath);
                Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev100000.sampleapp.app100000.extra.FROM_URI", uri);
                intent.putExtra("com.mivorio.dev100000.sampleapp.app100000.extra.TO_PATH", cacheMap.getFilePath(uri));
                intent.putExtra("com.mivorio.dev100000.sampleapp.app100000.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev100000.sampleapp.app100000.extra.AUTOPLAY", autoplay);
                // The current cache file name travels with the download, so result handlers can
                // tell whether a result belongs to the map that is active at that time.
                intent.putExtra("com.mivorio.dev100000.sampleapp.app100000.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.mivorio.dev100000.sampleapp.app100000.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra("com.mivorio.dev100000.sampleapp.app100000.extra.AUTOPLAY_INTENT", autoplayIntent);

                // The downloader is told not to overwrite regardless of overwriteOk; overwriteOk
                // only decides whether a cached copy ends the call above.
                intent.putExtra("com.mivorio.dev100000.sampleapp.app100000.extra.OVERWRITE", false);
                final ArrayList<String> unacceptables = new ArrayList<>();
                // Responses typed text/html are refused by the downloader, even though the accept
                // header asks for audio.
                unacceptables.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev100000.sampleapp.app100000.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);

                // Only a download that is started is counted and shown.
                putForeground();
                activeDownloads++;
                startService(intent);
                // Marked pending, so a repeat call returns true at the top and the result handlers
                // treat this URI as tracked.
                addPendingDownload(uri);
                return true;
            }
        }
        return false;
    }

    void broadcastDownloading(String uri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev100000.sampleapp.app100000.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev100000.sampleapp.app100000.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev100000.sampleapp.app100000.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles FileDownloader results. A result applies when its cache file name equals
     * currentFileName or the active map already has the URI; a DOWNLOADED result for another cache
     * file is also forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String fileName = intent.getStringExtra("com.mivorio.dev100000.sampleapp.app100000.extra.AUDIO_CACHE_FILENAME");
            // False whenever the broadcast carries no cache file name.
            final boolean isCurrent = (fileName != null && fileName.equals(currentFileName));

            if ("com.mivorio.dev100000.sampleapp.app100000.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String uri = intent.getStringExtra("com.mivorio.dev100000.sampleapp.app100000.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrent || cacheMap.hasEntry(uri))) {
                    final String filePath = intent.getStringExtra("com.mivorio.dev100000.sampleapp.app100000.extra.TO_PATH");

                    cacheMap.setStatus(uri, CacheItem.CacheStatus.DOWNLOADING);
                    // Adds downloads that were started elsewhere but belong to this map, so their
                    // end results also count as tracked.
                    addPendingDownload(uri);

                    broadcastDownloading(uri, filePath);
                }
            }

            if ("com.mivorio.dev100000.sampleapp.app100000.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String uri = intent.getStringExtra("com.mivorio.dev100000.sampleapp.app100000.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrent || cacheMap.hasEntry(uri))) {
                    final String filePath = intent.getStringExtra("com.mivorio.dev100000.sampleapp.app100000.extra.TO_PATH");

                    // Sets the downloaded flag before the status, so a status listener already
                    // sees the item as downloaded.
                    cacheMap.setDownloaded(uri, true);
                    cacheMap.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);

                    final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev100000.sampleapp.app100000.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pending = intent.getParcelableExtra("com.mivorio.dev100000.sampleapp.app100000.extra.AUTOPLAY_INTENT");
                        // A PendingIntent that was cancelled is skipped without error.
                        if (pending != null)
                            try {
                                pending.send();
                            } catch (PendingIntent.CanceledException ce) {
                                //silent
                            }
                    }


                    // Read before the URI is removed below. If these steps were swapped,
                    // wasPending would be false, and a download counted by startDownload would
                    // never be subtracted unless it was current.
                    final boolean wasPending = isDownloading(uri);
                    boolean wasDownloading = (isCurrent || wasPending);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    broadcastDownloaded(uri, filePath);

                    // Only downloads counted here or belonging to the current file decrement the
                    // count; a result matched only through hasEntry still updates the map and is
                    // broadcast.
                    if (wasDownloading) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // When the last download ends, its flags are saved before the
                            // foreground state is dropped.
                            saveIfChanged();
                            removeForeground();
                        }
                    }
                }

                // Downloads for another cache file are recorded through the updater service
                if (!isCurrent) {
                    // Also runs when the block above already handled the result through hasEntry,
                    // so the other cache file's stored copy is updated as well. The original
                    // extras are copied, then KEY and PATH are set for the updater.
                    final String filePath = intent.getStringExtra("com.mivorio.dev100000.sampleapp.app100000.extra.TO_PATH");
                    if (fileName != null && !fileName.isEmpty() && uri != null && !uri.isEmpty() && filePath != null && !filePath.isEmpty()) {
                        Intent updaterIntent = new Intent("com.mivorio.dev100000.sampleapp.app100000.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null)
                            updaterIntent.putExtras(intent.getExtras());
                        updaterIntent.putExtra("com.mivorio.dev100000.sampleapp.app100000.extra.AUDIO_CACHE_FILENAME", fileName);
                        updaterIntent.putExtra("com.mivorio.dev100000.sampleapp.app100000.extra.KEY", uri);
                        updaterIntent.putExtra("com.mivorio.dev100000.sampleapp.app100000.extra.PATH", filePath);
                        // ContextCompat calls startForegroundService on API 26 and later, and
                        // startService below that.
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            }

            if ("com.mivorio.dev100000.sampleapp.app100000.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String uri = intent.getStringExtra("com.mivorio.dev100000.sampleapp.app100000.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrent || cacheMap.hasEntry(uri))) {
                    // Both byte counts default to 0 when absent, which gives a bar with a maximum
                    // of zero.
                    final long progress = intent.getLongExtra("com.mivorio.dev100000.sampleapp.app100000.extra.PROGRESS_BYTES", 0);
                    final long total = intent.getLongExtra("com.mivorio.dev100000.sampleapp.app100000.extra.TOTAL_BYTES", 0);

                    String name = "";
                    final String path = intent.getStringExtra("com.mivorio.dev100000.sampleapp.app100000.extra.TO_PATH");
                    if (path != null) {
                        // Keeps the part after the last separator, trying a forward slash and then
                        // a backslash. Example: a path ending in /cache/track.mp3 shows track.mp3,
                        // and a path with no separator is shown whole.
                        int slash = path.lastIndexOf('/');
                        if (slash < 0)
                            slash = path.lastIndexOf('\\');
                        if (slash >= 0)
                            name = path.substring(slash + 1);
                        else
                            name = path;
                    }

                    // Casts both counts to int for the bar. Example: 500000 of 2000000 bytes shows
                    // a quarter full.
                    Notification notification = getNotificationBuilder().setContentText(name).setProgress((int) total, (int) progress, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.mivorio.dev100000.sampleapp.app100000.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("com.mivorio.dev100000.sampleapp.app100000.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrent || cacheMap.hasEntry(uri))) {
                    // The status is set for any matching URI; the count and the pending set change
                    // only for tracked downloads.
                    cacheMap.setStatus(uri, CacheItem.CacheStatus.CANCELLED);
                    if (isCurrent || isDownloading(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            removeForeground();
                        }
                    }
                }
            }

            if ("com.mivorio.dev100000.sampleapp.app100000.FileDownloader.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.mivorio.dev100000.sampleapp.app100000.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrent || cacheMap.hasEntry(uri))) {
                    cacheMap.setStatus(uri, CacheItem.CacheStatus.ERROR);
                    final String message = intent.getStringExtra("com.mivorio.dev100000.sampleapp.app100000.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        // A message from the downloader is passed on; without one, the generic
                        // error is sent with an empty file name.
                        broadcastErrorMessage(uri, message);
                    } else
                        broadcastError();

                    // Same tracking rule as CANCELLED: the URI leaves the pending set and the
                    // count drops, possibly ending the foreground state.
                    if (isCurrent || isDownloading(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            removeForeground();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results in two modes. A plain load installs the loaded map for the
     * current file; a merge-and-delete load folds the active map into another file's map, adopts
     * the result and removes that other file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev100000.sampleapp.app100000.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev100000.sampleapp.app100000.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    final boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev100000.sampleapp.app100000.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean deleted = false;
                        // Only a file other than the current one is merged, and only if a map is
                        // registered under its name. Otherwise nothing changes and no LOADED
                        // broadcast is sent.
                        if (fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            AudioCacheMap merge = getCacheMap(fileName);
                            if (merge != null) {
                                if (merge != null) {
                                    merge.deleteListener = mapListener;
                                    merge.statusCallback = statusListener;
                                    // The active map's entries are merged into the loaded one,
                                    // which becomes active and is registered under the current
                                    // name; the current file keeps its name but absorbs the other
                                    // file's contents.
                                    if (merge != cacheMap && cacheMap != null)
                                        merge.merge(cacheMap);
                                    cacheMap = merge;
                                    putCacheMap(currentFileName, cacheMap);
                                }

                                // The merged source file lives in the app's private files
                                // directory. It is deleted asynchronously, and the result is
                                // ignored.
                                File file = getFileStreamPath(fileName);
                                final String filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    final FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean deleted) {

                                        }
                                    };
                                    FileDeleteTask deleter = new FileDeleteTask(callback);
                                    deleter.execute(filePath);
                                }

                                // Marked not found and dropped from the registry, so wasNotFound
                                // reports it from now on and its map is not reused.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0 && cacheMaps != null)
                                    cacheMaps.remove(fileName);

                                deleted = true;
                            }
                        }

                        if (deleted) {
                            // Stamping the update time makes the merged map count as changed, so
                            // the next saveIfChanged writes it.
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // A plain load is applied only for the current file; a load that finishes
                        // after the current file has changed is not applied.
                        final boolean isCurrent = fileName.equals(currentFileName);
                        if (isCurrent) {
                            // merge true keeps entries gathered while the load ran, such as new
                            // downloads, by merging them into the loaded map.
                            switchToFile(fileName, true);

                            if (fileName.equals(queuedLoadFileName))
                                queuedLoadFileName = "";

                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        }
                    }
                }
            }

            if ("com.mivorio.dev100000.sampleapp.app100000.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev100000.sampleapp.app100000.extra.FILENAME");
                // Results for a name other than the one in flight are ignored.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }

            if ("com.mivorio.dev100000.sampleapp.app100000.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev100000.sampleapp.app100000.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev100000.sampleapp.app100000.extra.MERGE_AND_DELETE", false);
                // For a merge, a missing source is only recorded as not found, and no error is
                // broadcast. For a plain load that matches loadingFileName, an error is reported.
                if (mergeAndDelete)
                    markNotFound(AudioCacheService.this, fileName);
                else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }

            if ("com.mivorio.dev100000.sampleapp.app100000.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev100000.sampleapp.app100000.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev100000.sampleapp.app100000.extra.MERGE_AND_DELETE", false);
                // Errors during a merge are silent; only a failed plain load of the name in flight
                // is reported.
                if (!mergeAndDelete && fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Makes fileName current, reusing its registered map if one exists and otherwise starting a
     * load.
     */
    final void switchToFile(String fileName, boolean merge) {
        AudioCacheMap map = getCacheMap(fileName);
        if (map == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusCallback = statusListener;
            putCacheMap(fileName, cacheMap);
            // With no registered map, an empty map is made active and registered at once, and a
            // load starts. The loader's later LOADED result calls back here and adopts whatever
            // map is registered then.
            loadFile(fileName);
        } else {
            map.deleteListener = mapListener;
            map.statusCallback = statusListener;
            // The old active map's entries are merged into the registered one when merge is true;
            // a map is never merged into itself.
            if (merge && cacheMap != null && map != cacheMap)
                map.merge(cacheMap);
            cacheMap = map;
        }
        // Set after cacheMap is in place, so the name and the map change together.
        currentFileName = fileName;
    }

    final void saveCache(String fileName) {
        // Goes through startSaver, so an empty name or a save already running under that name is
        // ignored.
        startSaver(fileName, cacheMap);
    }

    final void loadFile(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev100000.sampleapp.app100000.extra.FILENAME", fileName);
            // Set before startService, so a repeat request for this name is ignored until the
            // loader reports back.
            loadingFileName = fileName;
            startService(intent);
            if (fileName.equals(queuedLoadFileName))
                queuedLoadFileName = "";
        }
    }

    private void startSaver(String fileName, AudioCacheMap map) {
        // Requires a non-empty name and a map, and skips the start when a save under the same name
        // is already in flight.
        if (fileName != null && fileName.length() > 0 && map != null && !fileName.equals(savingFileName)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            // The map is placed in both the static registry and AudioCacheSaver.pendingMaps before
            // the saver starts; only the file name travels in the intent.
            putCacheMap(fileName, map);
            AudioCacheSaver.pendingMaps.put(fileName, map);
            intent.putExtra("com.mivorio.dev100000.sampleapp.app100000.extra.FILENAME", fileName);
            savingFileName = fileName;
            ContextCompat.startForegroundService(AudioCacheService.this, intent);
        }
    }

    /**
     * Handles AudioCacheSaver results for the save in flight. Whether the save ended in success,
     * cancellation or error, it clears the in-flight name and then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev100000.sampleapp.app100000.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev100000.sampleapp.app100000.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Only a successful save advances lastSaveTime. A cancel or error leaves the
                    // map counted as changed, so a later saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(fileName);
                    savingFileName = "";
                    // The queued load runs only after savingFileName is cleared, so the file it
                    // loads was written first.
                    if (queuedLoadFileName != null && queuedLoadFileName.length() > 0) {
                        loadFile(queuedLoadFileName);
                        queuedLoadFileName = "";
                    }
                }
            }

            if ("com.mivorio.dev100000.sampleapp.app100000.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev100000.sampleapp.app100000.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (queuedLoadFileName != null && queuedLoadFileName.length() > 0) {
                        loadFile(queuedLoadFileName);
                        queuedLoadFileName = "";
                    }
                }
            }

            if ("com.mivorio.dev100000.sampleapp.app100000.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev100000.sampleapp.app100000.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedLoadFileName != null && queuedLoadFileName.length() > 0) {
                        loadFile(queuedLoadFileName);
                        queuedLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Tells listeners which cache file was written.
     */
    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev100000.sampleapp.app100000.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev100000.sampleapp.app100000.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Handles AudioCacheUpdater results, which report downloads recorded into a cache file other
     * than the active one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev100000.sampleapp.app100000.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev100000.sampleapp.app100000.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.mivorio.dev100000.sampleapp.app100000.extra.PATH");
                    final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev100000.sampleapp.app100000.extra.AUTOPLAY", false);
                    if (autoplay) {
                        // Autoplay is fired here for downloads routed through the updater; a
                        // cancelled PendingIntent is skipped.
                        PendingIntent pending = intent.getParcelableExtra("com.mivorio.dev100000.sampleapp.app100000.extra.AUTOPLAY_INTENT");
                        if (pending != null)
                            try {
                                pending.send();
                            } catch (PendingIntent.CanceledException ce) {
                                //silent
                            }
                    }

                    // A pending key means this instance counted the download, so the updater's
                    // result ends it for the count as well.
                    if (isDownloading(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(key, path);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            removeForeground();
                        }
                    } else {
                        // An untracked key is only broadcast; the count is not touched.
                        broadcastDownloaded(key, path);
                    }
                }
            }

            if ("com.mivorio.dev100000.sampleapp.app100000.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev100000.sampleapp.app100000.extra.KEY");
                // Cancel and error matter only for keys still pending; other keys are ignored
                // without a broadcast.
                if (key != null && key.length() > 0 && isDownloading(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        removeForeground();
                    }
                }
            }

            if ("com.mivorio.dev100000.sampleapp.app100000.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev100000.sampleapp.app100000.extra.KEY");
                // Same as a cancel: the key leaves the pending set, and reaching zero saves if
                // changed and drops the foreground state.
                if (key != null && key.length() > 0 && isDownloading(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        removeForeground();
                    }
                }
            }
        }
    }
}
