/*
 * Repeats a given Runnable on the main looper every 500 ms: the loop runs the tick and then posts
 * itself again, until stop removes it.
 */
package com.mivorio.dev710560.app899058;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every half second until stopped. */
public final class Blinker {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable loop;

    public Blinker(final Runnable tick) {
        loop = new Runnable() {
            @Override
            public void run() {
                tick.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    public void start() {
        // Removing first keeps repeated starts from running two loops; the first tick comes one
        // interval after start.
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
