package com.mivorio.dev786971.haithamzam.app916758;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Writes the map that AudioCacheService hands over for a file name to that file in the app's
 * files and broadcasts the outcome. It is started with startForegroundService, so it runs in the
 * foreground while it works.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * The maps handed over with each save request by file name, so a save still writes its map
     * after that file is unloaded.
     */
    static final Map<String, AudioCacheMap> pendingMaps = new ConcurrentHashMap<>();

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Puts the service in the foreground with a minimal notification on AudioCacheService's
     * "audio_cache" channel, creating the channel if it is missing.
     */
    static void putForeground(Service service, int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager.getNotificationChannel("audio_cache") == null)
                manager.createNotificationChannel(new NotificationChannel("audio_cache",
                        service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
        service.startForeground(id, notification);
    }

    static void writeFile(Context context, String fileName, AudioCacheMap map) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
            map.write(out);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        putForeground(this, R.id.audio_download_notification + 1);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("com.mivorio.dev100000.sampleapp.app100000.extra.FILENAME");
        final AudioCacheMap map = pendingMaps.remove(fileName);

        String action = "com.mivorio.dev100000.sampleapp.app100000.AudioCacheSaver.broadcast.ERROR";
        if (map != null) {
            try {
                writeFile(this, fileName, map);
                action = "com.mivorio.dev100000.sampleapp.app100000.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                // ERROR stays.
            }
        }
        if (cancelled)
            action = "com.mivorio.dev100000.sampleapp.app100000.AudioCacheSaver.broadcast.CANCELLED";

        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev100000.sampleapp.app100000.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        stopForeground(true);
        super.onDestroy();
    }
}
