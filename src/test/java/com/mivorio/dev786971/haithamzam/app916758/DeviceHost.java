package com.mivorio.dev786971.haithamzam.app916758;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The device's part in tests: it creates the services that the app binds or starts, hands them the
 * intents the app sends, and gives the media player media information for every data source.
 */
final class DeviceHost {

    static final int TRACK_MILLIS = 3000;

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> running = new HashMap<>();
    private int startId;

    DeviceHost() {
        newProcess();
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        bind("com.mivorio.dev786971.exampleuser.app916758.audio.action.START", SoundboardService.class);
        bind("com.mivorio.dev100000.sampleapp.app100000.AudioCache.action.START", AudioCacheService.class);
    }

    /**
     * A fresh process has a fresh LocalBroadcastManager: the receivers of services and screens that
     * an earlier test left behind must not hear this test's broadcasts.
     */
    private static void newProcess() {
        try {
            final Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        Service service = running.get(cls);
        if (service == null) {
            service = Robolectric.buildService(cls).create().get();
            running.put(cls, service);
        }
        return (T) service;
    }

    /**
     * Answers the screen's bind request of that action with the running service.
     */
    private void bind(String action, Class<? extends Service> cls) {
        final Intent intent = new Intent(action, null, app, cls);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls),
                service(cls).onBind(intent));
    }

    /**
     * Delivers every started service intent, running an IntentService's work at once on this
     * thread, and idles the main looper after each.
     */
    void run() {
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            deliver(intent);
            idle();
        }
    }

    void deliver(Intent intent) {
        try {
            final Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            if (service instanceof IntentService) {
                final Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                service.onStartCommand(intent, 0, ++startId);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Opens the screen, with a saved playlist of these items when there are any, written as the
     * app's own save writes it.
     */
    ActivityController<Audio485366> open(AudioItem... items) throws IOException {
        if (items.length > 0) {
            final Playlist saved = new Playlist();
            saved.key = "Audio485366/playlist_916758_786971_485366";
            saved.items.addAll(Arrays.asList(items));
            saved.setCurrentIndex(0);
            try (DataOutputStream out = new DataOutputStream(
                    app.openFileOutput("Audio485366_playlist.json", Context.MODE_PRIVATE))) {
                new Playlist.PlaylistLoader(saved).save(out);
            }
        }
        final ActivityController<Audio485366> screen = Robolectric.buildActivity(Audio485366.class).setup().visible();
        run();
        return screen;
    }

    /**
     * Picks the context menu entry of that group for the row, as the host does.
     */
    static void pick(Audio485366 activity, int row, int group) {
        final RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
