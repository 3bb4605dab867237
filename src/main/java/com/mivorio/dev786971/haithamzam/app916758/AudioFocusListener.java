package com.mivorio.dev786971.haithamzam.app916758;

/**
 * Receives audio focus changes reported by the audio focus helper.
 */
public interface AudioFocusListener {
    void onFocusGained();
    /**
     * canDuck is true only for a transient loss during which ducking is allowed.
     */
    void onFocusLost(final boolean canDuck);
}
