package com.mivorio.dev786971.haithamzam.app916758;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Subclasses name the actions that reach
 * onStartCommand, handle audio focus requests and fill the hooks. Playback changes are broadcast
 * on the LocalBroadcastManager.
 */
public abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioFocusListener {

    public enum PlayState { Preparing, Playing, Paused, Stopped }

    enum FocusState { HELD, NONE }

    // Intent names
    private static final String PREFIX = "com.mivorio.dev786971.exampleuser.app916758.";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_URL = PREFIX + "extra.URL";

    private static final String CHANNEL_ID = "audio_playback";

    /**
     * The running service, set in onCreate and cleared in onDestroy; read on the main thread only.
     */
    private static AudioService instance;

    AudioFocusHelper audioFocusHelper;

    FocusState focusState = FocusState.NONE;

    PlayState playState = PlayState.Stopped;

    /**
     * Created with the first track.
     */
    AudioPlayer player;

    /**
     * Written by callers after setPlaylist. The track played is the playlist's current one; this
     * service does not read the field.
     */
    public int index;

    private Playlist playlist;

    /**
     * The item loaded in the player, or null while stopped.
     */
    private AudioItem track;

    /**
     * True while a play request waits for its playlist to load; pendingIndex is its track index.
     */
    private boolean autoPlay;

    private int pendingIndex = -1;

    /**
     * True while the track is paused because audio focus was lost.
     */
    private boolean pausedByFocusLoss;

    private NotificationManager notificationManager;

    // Hooks
    abstract int getNotificationId();

    abstract int getForegroundId();

    public abstract String getPlayAction();

    public abstract String getPauseAction();

    public abstract String getStopAction();

    public abstract String getSkipAction();

    public abstract String getRewindAction();

    abstract AudioFocusRequest buildFocusRequest();

    abstract void requestFocusIfNeeded();

    abstract void abandonFocusIfHeld();

    protected abstract void onUrlResolved(String resolvedUrl);

    protected abstract void onTrackLoaded(String title, long duration);

    protected abstract void onPlaybackStopped();

    protected abstract void onPlaybackPaused();

    protected abstract void onPlaybackSkipped();

    protected abstract void onPlaybackRewound();

    public String getPreviousAction() { return getRewindAction(); }

    public String getNextAction() { return getSkipAction(); }

    @Override public void onCreate() {
        super.onCreate();
        instance = this;
        audioFocusHelper = new AudioFocusHelper(this, this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, getString(R.string.audio_playback_notification_channel),
                    NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override public void onDestroy() {
        stop();
        if (player != null) {
            player.mediaPlayer.release();
            player = null;
        }
        instance = null;
        super.onDestroy();
    }

    // Playlist
    public Playlist getPlaylist() { return playlist; }

    /**
     * The list takes over the service's play state, so its play marker shows it.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playState = playState;
        }
    }

    /**
     * false drops a play that waits for its playlist to load.
     */
    public void setAutoPlay(boolean autoPlay) { this.autoPlay = autoPlay; }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Called by the playlist manager on its worker thread with a list it loaded.
     */
    public static void playlistLoaded(Playlist loaded) {
        handOver(loaded, true);
    }

    /**
     * Called by the playlist manager on its worker thread with a list it expanded.
     */
    public static void playlistExpanded(Playlist expanded) {
        handOver(expanded, false);
    }

    private static void handOver(final Playlist list, final boolean loaded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                if (instance != null) {
                    instance.takePlaylist(list, loaded);
                }
            }
        });
    }

    /**
     * A loaded list that a play waits for is played at the pending index. Otherwise a list that
     * matches the one being played replaces it, with the playing track made current.
     */
    private void takePlaylist(Playlist list, boolean loaded) {
        if (loaded && autoPlay) {
            autoPlay = false;
            setPlaylist(list);
            playTrack(pendingIndex);
        } else if (list.matches(playlist)) {
            final int trackIndex = list.items.indexOf(track);
            if (trackIndex != -1) {
                list.setCurrentIndex(trackIndex);
            }
            setPlaylist(list);
        }
    }

    // State
    public PlayState getState() { return playState; }

    public boolean isPlaying() { return playState == PlayState.Playing; }

    public boolean isPaused() { return playState == PlayState.Paused; }

    public boolean isStopped() { return playState == PlayState.Stopped; }

    public boolean hasTrack() { return track != null; }

    public AudioItem getCurrentItem() { return track; }

    /**
     * True while the loaded track is played from its URL rather than from the app's assets.
     */
    public boolean isStreaming() { return track != null && !track.isLocal(); }

    public int getPosition() { return track != null ? player.getPosition() : -1; }

    public int getDuration() { return track != null ? player.getDuration() : -1; }

    /**
     * An untitled track of the playlist is named as its row names it.
     */
    public String getTitle() {
        if (track == null) {
            return getString(R.string.no_track);
        }
        final int trackIndex = playlist != null ? playlist.items.indexOf(track) : -1;
        if (!TextUtils.isEmpty(track.title) || trackIndex == -1) {
            return track.title;
        }
        return playlist.size() > 1 ? getString(R.string.track_n, trackIndex + 1)
                : getString(R.string.single_track_default_title);
    }

    String getTrackTitle() { return track != null ? track.title : null; }

    /**
     * Seeks the loaded track when it can seek, and broadcasts the new position.
     */
    public void seekTo(int position) {
        if (player != null && player.supports(PlayerCommand.Command.SEEK_TO)) {
            player.seekTo(position);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    // Commands
    /**
     * Plays the track at the extra TRACK_INDEX (the playlist's current track when absent or -1).
     * A request carrying PLAYLIST_LOAD_INTENT for a list other than this service's sends that
     * intent and plays once playlistLoaded hands the list over.
     */
    void play(Intent intent) {
        final int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (loadIntent != null && (playlist == null
                || !TextUtils.equals(playlist.id, intent.getStringExtra(EXTRA_PLAYLIST_ID)))) {
            pendingIndex = trackIndex;
            autoPlay = true;
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                autoPlay = false;
            }
            return;
        }
        playTrack(trackIndex);
    }

    private void playTrack(int trackIndex) {
        if (playlist == null) {
            return;
        }
        if (playlist.isValidIndex(trackIndex)) {
            playlist.setCurrentIndex(trackIndex);
        } else if (playlist.getCurrentIndex() == -1) {
            playlist.setCurrentIndex(0);
        }
        final AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            return;
        }
        requestFocusIfNeeded();
        // The loaded track goes on from where it is; the subclass decides about restarting it.
        if ((playState == PlayState.Playing || playState == PlayState.Paused) && item.equals(track)) {
            resume();
        } else {
            loadTrack(item);
        }
    }

    /**
     * Pauses a playing track. A pause while nothing plays is dropped if ignoreIfStopped, else the
     * current state is broadcast again so that callers' controls show it.
     */
    void pause(boolean ignoreIfStopped) {
        if (playState == PlayState.Playing) {
            player.mediaPlayer.pause();
            setPlayState(PlayState.Paused);
            onPlaybackPaused();
        } else if (!ignoreIfStopped) {
            setPlayState(playState);
        }
    }

    void pauseIfPlaying() {
        if (isPlaying()) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (isPaused()) {
            play(intent);
        }
    }

    void skip() {
        if (playlist == null) {
            return;
        }
        if (playlist.moveToNext(Playlist.AdvanceReason.MANUAL)) {
            playCurrentTrack();
        } else {
            stop();
        }
        onPlaybackSkipped();
    }

    void rewind() {
        if (playlist == null) {
            return;
        }
        playlist.moveToPrevious();
        playCurrentTrack();
        onPlaybackRewound();
    }

    void stop() {
        if (player != null) {
            player.reset();
        }
        track = null;
        setPlayState(PlayState.Stopped);
        notificationManager.cancel(getNotificationId());
        abandonFocusIfHeld();
        onPlaybackStopped();
    }

    /**
     * Plays the URL of the extra URL on its own; the playlist is kept.
     */
    void loadUrl(Intent intent) {
        final String url = intent.getStringExtra(EXTRA_URL);
        onUrlResolved(url);
        requestFocusIfNeeded();
        loadTrack(new AudioItem(url, url, null, AudioItem.TYPE_FILE));
    }

    // Player
    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    void startPlayer() {
        player.mediaPlayer.start();
    }

    private void resume() {
        startPlayer();
        setPlayState(PlayState.Playing);
    }

    private void playCurrentTrack() {
        final AudioItem item = playlist.getCurrentItem();
        if (item != null) {
            requestFocusIfNeeded();
            loadTrack(item);
        }
    }

    /**
     * Prepares the item asynchronously: a local item from the app's assets (playlist folder +
     * "/" + url), any other from its URL. onPrepared starts it.
     */
    private void loadTrack(AudioItem item) {
        track = item;
        if (player == null) {
            player = new AudioPlayer(this);
        }
        try {
            player.reset();
            if (item.isLocal()) {
                final AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.url);
                player.mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.mediaPlayer.setDataSource(item.url);
            }
            setPlayState(PlayState.Preparing);
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));
            broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, item.title));
            updateNotification(item.title);
            player.prepareAsync(item.streamInfo.isLive());
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            fail();
        }
    }

    /**
     * Stops, then broadcasts the error, so that the message outlasts the stopped state.
     */
    private void fail() {
        final String message = getString(R.string.unable_to_play_track, getTrackTitle());
        stop();
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    /**
     * At a track's end the playlist moves on by its repeat and shuffle modes; the end of the list
     * stops.
     */
    @Override public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.END_OF_TRACK)) {
            playCurrentTrack();
        } else {
            stop();
        }
    }

    @Override public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    // Audio focus
    /**
     * A loss that is not a duck leaves focus to be requested again by the next play.
     */
    @Override public void onFocusLost(boolean canDuck) {
        if (!canDuck) {
            focusState = FocusState.NONE;
        }
        if (isPlaying()) {
            pause(true);
            pausedByFocusLoss = true;
        }
    }

    @Override public void onFocusGained() {
        focusState = FocusState.HELD;
        if (pausedByFocusLoss && isPaused()) {
            resume();
        }
    }

    // State broadcast, notification and foreground
    /**
     * Records the state in this service and its playlist and broadcasts it. The service is in the
     * foreground while preparing or playing.
     */
    void setPlayState(PlayState state) {
        playState = state;
        if (state != PlayState.Paused) {
            pausedByFocusLoss = false;
        }
        if (playlist != null) {
            playlist.playState = state;
        }
        if (state == PlayState.Playing || state == PlayState.Preparing) {
            startForeground(getForegroundId(), buildNotification(getTitle()));
        } else {
            stopForeground(state == PlayState.Stopped);
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, state.name()));
    }

    /**
     * Shows the text in the notification while a track is loaded.
     */
    void updateNotification(String text) {
        if (track != null) {
            notificationManager.notify(getNotificationId(), buildNotification(text));
        }
    }

    private Notification buildNotification(String text) {
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getTitle())
                .setContentText(text)
                .build();
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
