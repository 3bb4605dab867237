package com.mivorio.dev786971.haithamzam.app916758;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not part of this build: it shows no ad and leaves the ad
 * area empty.
 */
public final class AdManager {

    private AdManager() {
    }

    public static void loadInto(Activity activity, LinearLayout layout) {
        if (layout != null) {
            layout.removeAllViews();
        }
    }

    public static void resume() {
    }
}
