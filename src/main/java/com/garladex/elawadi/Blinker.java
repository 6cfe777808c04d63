package com.garladex.elawadi;

import android.os.Handler;

/**
 * Runs an action every intervalMillis on the main thread while running. The caller starts it by
 * posting tick with a delay and setting running; stop() ends it.
 */
class Blinker {
    boolean running;
    final Handler handler = new Handler();
    final Runnable tick;
    long intervalMillis = 500L;

    Blinker(final Runnable action) {
        tick = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    action.run();
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }

    void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
