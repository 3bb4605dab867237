package com.mivorio.dev786971.haithamzam.app916758;

import android.content.Context;

/**
 * Player settings.
 */
public final class PodcastPreferences {

    /**
     * How tracks are played; the play intents send STREAM as 0.
     */
    public enum PlayerType { STREAM }

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
