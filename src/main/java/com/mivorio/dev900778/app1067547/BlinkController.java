/*
 * Schedules a repeating tick on the main looper, and the Runnable posts itself again after each
 * run, so the cycle goes on until stop() removes it.
 */
package com.mivorio.dev900778.app1067547;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second, from start until stop.
 */
class BlinkController {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable loop;

    BlinkController(final Runnable tick) {
        loop = new Runnable() {
            @Override
            public void run() {
                tick.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        };
    }

    void start() {
        // Removing first keeps a second start() from running two loops at once; the first tick
        // then runs right away.
        handler.removeCallbacks(loop);
        handler.post(loop);
    }

    void stop() {
        handler.removeCallbacks(loop);
    }
}
