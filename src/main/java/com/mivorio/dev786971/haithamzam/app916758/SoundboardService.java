/*
 * Runs sound playback as a service built on AudioService, defining its own intent actions and
 * supplying notification ids, focus handling and the hooks that AudioService calls. Commands
 * arrive through onStartCommand and are dispatched to AudioService's play, pause, skip, stop,
 * rewind and URL methods. Unplugging headphones becomes a pause by feeding a pause intent into
 * that same dispatcher. Audio focus is tracked in focusState and requested as a transient,
 * duckable gain, through one cached AudioFocusRequest on API 26 and later and through the
 * stream-based call before that. Replaying while already playing seeks back to the start, so the
 * sound begins again from its beginning.
 */
package com.mivorio.dev786971.haithamzam.app916758;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

/**
 * Service that handles media player functions of Soundboard app
 */
public class SoundboardService extends AudioService {

    // Constants
    private static final String ACTION_PLAY = "com.mivorio.dev786971.haithamzam.app916758.soundboard.action.PLAY";
    private static final String ACTION_PAUSE = "com.mivorio.dev786971.haithamzam.app916758.soundboard.action.PAUSE";
    private static final String ACTION_STOP = "com.mivorio.dev786971.haithamzam.app916758.soundboard.action.STOP";
    private static final String ACTION_SKIP = "com.mivorio.dev786971.haithamzam.app916758.soundboard.action.SKIP";
    private static final String ACTION_REWIND = "com.mivorio.dev786971.haithamzam.app916758.soundboard.action.REWIND";
    private static final String ACTION_URL = "com.mivorio.dev786971.haithamzam.app916758.soundboard.action.URL";
    private static final String ACTION_PAUSE_IF_PLAYING = "com.mivorio.dev786971.haithamzam.app916758.soundboard.action.PAUSE_IF_PLAYING";
    private static final String ACTION_PLAY_IF_PAUSED = "com.mivorio.dev786971.haithamzam.app916758.soundboard.action.PLAY_IF_PAUSED";

    // Constants
    private static final int NOTIFICATION_ID = 1;
    /**
     * Set one above NOTIFICATION_ID so the two notifications never share an id.
     */
    private static final int FOREGROUND_NOTIFICATION_ID = NOTIFICATION_ID + 1;

    @Override
    final int getNotificationId() { return NOTIFICATION_ID; }

    @Override
    final int getForegroundId() { return FOREGROUND_NOTIFICATION_ID; }

    @Override
    protected final void onUrlResolved(String resolvedUrl) {
        // Do nothing
    }

    // Actions
    @Override public final String getPlayAction() { return ACTION_PLAY; }

    @Override public final String getPauseAction() { return ACTION_PAUSE; }

    @Override public final String getStopAction() { return ACTION_STOP; }

    @Override public final String getSkipAction() { return ACTION_SKIP; }

    @Override public final String getRewindAction() { return ACTION_REWIND; }

    @Override protected final void onTrackLoaded(String title, long duration) {
        // Do nothing
    }

    /**
     * Built once and reused, because abandoning focus must pass the same request object that was
     * used to request it.
     */
    protected AudioFocusRequest focusRequest = null;

    /**
     * Only reached from API 26 and later branches, where AudioFocusRequest exists. Accepting
     * delayed gain needs a listener, which the helper supplies. setWillPauseWhenDucked tells the
     * system not to lower the volume itself, so a duckable loss reaches the helper and becomes
     * onFocusLost(true).
     */
    @Override
    final AudioFocusRequest buildFocusRequest() {
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest
                    .Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(audioFocusHelper)
                    .build();
        }
        return focusRequest;
    }

    @Override
    final void abandonFocusIfHeld() {
        // This branch must mirror the one in requestFocusIfNeeded, so focus is released through
        // the same API that obtained it. focusState stays HELD if abandoning fails.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Abandon focus held through an AudioFocusRequest
            if (focusState == FocusState.HELD && audioFocusHelper != null
                    && audioFocusHelper.abandonFocusRequest(buildFocusRequest()))
                focusState = FocusState.NONE;

        } else {
            // Abandon old-fashioned audio focus
            if (focusState == FocusState.HELD && audioFocusHelper != null
                    && audioFocusHelper.abandonFocus())
                focusState = FocusState.NONE;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override public final void onReceive(Context context, Intent intent) {
            // ACTION_AUDIO_BECOMING_NOISY is sent when output is about to move to the speaker, for
            // example when headphones are unplugged.
            if(intent.getAction().equals(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                Intent pauseIntent = new Intent(ACTION_PAUSE, null, context, AudioService.class);
                pauseIntent.putExtra("com.mivorio.dev786971.haithamzam.app916758.extra.IGNORE_PAUSE_IF_STOPPED", true);
                // Calling onStartCommand directly handles the intent in-process, so the pause goes
                // through the same dispatch as an external ACTION_PAUSE.
                onStartCommand(pauseIntent, 0, 0);
            }
        }
    };

    @Override public void onCreate() {
        super.onCreate();
        try {
            // Registered on the application context, and onDestroy unregisters from that same
            // context. If registration fails, the service runs without the noisy-output pause.
            getApplicationContext().registerReceiver(noisyReceiver,
                    new IntentFilter(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception e) {
            // Ignored
        }
    }

    @Override public void onDestroy() {
        super.onDestroy();
        try {
            // unregisterReceiver throws when the receiver is not registered, for example after a
            // failed registration in onCreate, and that exception is swallowed.
            getApplicationContext().unregisterReceiver(noisyReceiver);
        } catch (Exception e) {
            // Ignored
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Start playback
        setPlayState(AudioService.PlayState.Playing);
        // For a track titled Bell, the notification reads Bell followed by the localized playing
        // label in parentheses.
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // No sticky behavior
        if (intent != null) {
            final String action = intent.getAction();
            // Actions are compared by calling equals on each constant, so a null action matches
            // none of them, and any unrecognized action changes nothing.
            if (ACTION_PLAY.equals(action)) {
                play(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause(true);
            } else if (ACTION_SKIP.equals(action)) {
                skip();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_REWIND.equals(action)) {
                rewind();
            } else if (ACTION_URL.equals(action)) {
                loadUrl(intent);
            } else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
                pauseIfPlaying();
            } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
                playIfPaused(intent);
            }
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // intents are still pending.
        return START_NOT_STICKY;
    }

    // Callback methods for UI
    @Override protected final void onPlaybackStopped() {
        // Do nothing
    }

    @Override protected final void onPlaybackPaused() {
        // Do nothing
    }

    @Override protected final void onPlaybackSkipped() {
        // Do nothing
    }

    @Override protected final void onPlaybackRewound() {
        // Do nothing
    }

    @Override
    final void requestFocusIfNeeded() {
        // Request audio focus, through an AudioFocusRequest on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A delayed grant also sets HELD, since the helper reports it as success. A request
            // made while HELD is skipped.
            if (focusState != FocusState.HELD
                    && audioFocusHelper != null && audioFocusHelper.requestFocusRequest(buildFocusRequest()))
                focusState = FocusState.HELD;

        } else {
            if (focusState != FocusState.HELD && audioFocusHelper != null
                    && audioFocusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK))
                focusState = FocusState.HELD;
        }
    }

    @Override
    final void play(Intent intent) {
        // Replaying while already playing rewinds to position 0 first, but only when the player
        // reports that it supports SEEK_TO.
        if (playState == PlayState.Playing
                && player != null && player.supports(PlayerCommand.Command.SEEK_TO))
            player.seekTo(0);

        super.play(intent);
    }
}
