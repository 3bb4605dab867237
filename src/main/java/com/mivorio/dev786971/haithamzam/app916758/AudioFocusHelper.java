/*
 * Wraps the system AudioManager to request and release audio focus, either through the older
 * stream-based calls or through an AudioFocusRequest, and reports each result as a boolean. The
 * helper is itself the focus-change listener for the older calls, and it turns the system's
 * focus-change codes into onFocusGained or onFocusLost calls on the one AudioFocusListener given
 * at construction.
 */
package com.mivorio.dev786971.haithamzam.app916758;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Convenience wrapper for requesting, abandoning, and interpreting changes in audio focus.
 */
public final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    AudioManager audioManager;

    AudioFocusListener listener;

    public AudioFocusHelper(Context context, AudioFocusListener listener) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.listener = listener;
    }

    public final boolean abandonFocus() {
        // Any result other than AUDIOFOCUS_REQUEST_GRANTED counts as failure.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocus(this);
    }

    @SuppressWarnings("deprecation")
    public final boolean requestFocus(final int durationHint) {
        // Registers this helper as the listener on the music stream, passing the duration hint,
        // such as AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, through unchanged.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == this.audioManager.requestAudioFocus(this,
                AudioManager.STREAM_MUSIC,
                durationHint);
    }

    public final boolean requestFocusRequest(AudioFocusRequest focusRequest) {
        boolean result = false;

        if (focusRequest != null) {
            switch (this.audioManager.requestAudioFocus(focusRequest)) {
                // A delayed grant also counts as success, since focus then arrives later through
                // the request's own listener.
                case AudioManager.AUDIOFOCUS_REQUEST_GRANTED:
                case AudioManager.AUDIOFOCUS_REQUEST_DELAYED:
                    result = true;
                    break;
                case AudioManager.AUDIOFOCUS_REQUEST_FAILED:
                default:
                    result = false;
                    break;
            }
        }

        return result;
    }

    public final boolean abandonFocusRequest(final AudioFocusRequest focusRequest) {
        // A null request returns false without calling the system.
        return focusRequest != null
                && AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocusRequest(focusRequest);
    }

    @Override public final void onAudioFocusChange(final int focusChange) {
        if (listener == null)
            return;

        // Permanent and plain transient losses both report canDuck false, and only the may-duck
        // loss reports true. Other codes, such as transient gains, are ignored.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                this.listener.onFocusGained();
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                this.listener.onFocusLost(false);
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                this.listener.onFocusLost(true);
                break;

            default:
        }
    }
}
