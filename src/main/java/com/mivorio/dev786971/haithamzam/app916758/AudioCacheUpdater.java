/*
 * Marks one URL as downloaded in a named cache file. It takes the map that AudioCacheService holds
 * for the AUDIO_CACHE_FILENAME extra, else reads the file, else starts an empty map. It then sets
 * KEY to downloaded with path PATH, writes the whole map back and broadcasts SAVED or ERROR.
 */
package com.mivorio.dev786971.haithamzam.app916758;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one. It is started with
 * startForegroundService, so it runs in the foreground while it works.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Done before super queues the intent, so the service enters the foreground as soon as it
        // starts; the id differs from AudioCacheSaver's.
        AudioCacheSaver.putForeground(this, R.id.audio_download_notification + 2);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action ends here with no broadcast.
        if (!"com.mivorio.dev100000.sampleapp.app100000.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;

        final String fileName = intent.getStringExtra("com.mivorio.dev100000.sampleapp.app100000.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.mivorio.dev100000.sampleapp.app100000.extra.KEY");
        final String path = intent.getStringExtra("com.mivorio.dev100000.sampleapp.app100000.extra.PATH");

        String action;
        try {
            // A held map is changed in place, so its holders see the new entry too.
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                try {
                    // A damaged file throws IOException and the request ends in ERROR.
                    map = AudioCacheLoader.readFile(this, fileName);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            map.setDownloaded(key, true);
            // setStatus also calls the map's statusCallback if one is set.
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            map.setFileName(key, path);
            AudioCacheSaver.writeFile(this, fileName, map);
            action = "com.mivorio.dev100000.sampleapp.app100000.AudioCacheUpdater.broadcast.SAVED";
        } catch (IOException e) {
            action = "com.mivorio.dev100000.sampleapp.app100000.AudioCacheUpdater.broadcast.ERROR";
        }

        // The request's extras go back, so the receiver finds KEY, PATH, AUTOPLAY and
        // AUTOPLAY_INTENT.
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
