package com.mivorio.dev786971.haithamzam.app916758;

import android.media.MediaPlayer;

/**
 * The MediaPlayer of an AudioService, with what it knows about the loaded track: whether it is
 * live, and whether it is prepared (only then are its duration and position known).
 */
final class AudioPlayer implements MediaPlayer.OnPreparedListener {

    final MediaPlayer mediaPlayer = new MediaPlayer();

    private final AudioService service;

    private boolean live;

    private boolean prepared;

    AudioPlayer(AudioService service) {
        this.service = service;
        mediaPlayer.setAudioAttributes(service.getAudioAttributes());
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(service);
        mediaPlayer.setOnErrorListener(service);
    }

    /**
     * Prepares the data source already set; the service hears of it through onPrepared.
     */
    void prepareAsync(boolean live) {
        this.live = live;
        mediaPlayer.prepareAsync();
    }

    void reset() {
        prepared = false;
        mediaPlayer.reset();
    }

    @Override public void onPrepared(MediaPlayer mp) {
        prepared = true;
        service.onTrackLoaded(service.getTrackTitle(), mp.getDuration());
        service.onPrepared(mp);
    }

    /**
     * The track's length in ms, or -1 before it is prepared.
     */
    int getDuration() {
        return prepared ? mediaPlayer.getDuration() : -1;
    }

    /**
     * The playback position in ms, or -1 before the track is prepared.
     */
    int getPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    /**
     * Seeking needs a track that is not live and whose duration is known.
     */
    boolean supports(PlayerCommand.Command command) {
        return command == PlayerCommand.Command.SEEK_TO && !live && getDuration() > 0;
    }

    void seekTo(int position) {
        mediaPlayer.seekTo(position);
    }
}
