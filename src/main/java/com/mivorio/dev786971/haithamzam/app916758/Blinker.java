package com.mivorio.dev786971.haithamzam.app916758;

import android.os.Handler;

/**
 * Runs a runnable again and again after a delay while running is set.
 */
public final class Blinker {

    boolean running;
    final Handler handler = new Handler();
    final long delay = 500L;
    final Runnable task;

    public Blinker(final Runnable runnable) {
        task = new Runnable() {
            @Override public void run() {
                if (running) {
                    runnable.run();
                    handler.postDelayed(this, delay);
                }
            }
        };
    }
}
