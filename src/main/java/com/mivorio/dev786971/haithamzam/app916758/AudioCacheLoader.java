/*
 * Loads one cache file per request on the IntentService worker thread. The FILENAME extra names a
 * file in the app's files; unless AudioCacheService.wasNotFound is true for it, readFile fills a
 * new AudioCacheMap through AudioCacheMap.read and the map is registered with
 * AudioCacheService.putCacheMap. One local broadcast then reports LOADED, FILE_NOT_FOUND, ERROR or
 * CANCELLED, and echoes FILENAME and MERGE_AND_DELETE.
 */
package com.mivorio.dev786971.haithamzam.app916758;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from the app's files into a new AudioCacheMap, registers it with
 * AudioCacheService under the file name and broadcasts the outcome.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Set by onDestroy and read on the worker thread, hence volatile; once it is set, no map is
     * registered and the outcome becomes CANCELLED.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Throws FileNotFoundException when the app has no file of that name.
     */
    static AudioCacheMap readFile(Context context, String fileName) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
            map.read(in);
        }
        return map;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("com.mivorio.dev100000.sampleapp.app100000.extra.FILENAME");
        // Not used here; it only goes back in the broadcast for the receiver.
        final boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev100000.sampleapp.app100000.extra.MERGE_AND_DELETE", false);

        String action;
        if (AudioCacheService.wasNotFound(this, fileName)) {
            action = "com.mivorio.dev100000.sampleapp.app100000.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheMap map = readFile(this, fileName);
                if (!cancelled)
                    AudioCacheService.putCacheMap(fileName, map);
                action = "com.mivorio.dev100000.sampleapp.app100000.AudioCacheLoader.broadcast.LOADED";
            } catch (FileNotFoundException e) {
                action = "com.mivorio.dev100000.sampleapp.app100000.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
            } catch (IOException e) {
                action = "com.mivorio.dev100000.sampleapp.app100000.AudioCacheLoader.broadcast.ERROR";
            }
        }
        // A cancel replaces every outcome, even FILE_NOT_FOUND and ERROR.
        if (cancelled)
            action = "com.mivorio.dev100000.sampleapp.app100000.AudioCacheLoader.broadcast.CANCELLED";

        Intent broadcast = new Intent(action);
        // Receivers' filters must list CATEGORY_DEFAULT to match.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev100000.sampleapp.app100000.extra.FILENAME", fileName);
        broadcast.putExtra("com.mivorio.dev100000.sampleapp.app100000.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
