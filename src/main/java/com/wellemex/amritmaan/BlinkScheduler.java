package com.wellemex.amritmaan;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs the tick on the main thread every 500 ms between start and stop. Starting again while
 * running changes nothing.
 */
public class BlinkScheduler {
    private static final int INTERVAL = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable repeater = new Runnable() {
        @Override
        public final void run() {
            if (running) {
                tick.run();
                handler.postDelayed(repeater, INTERVAL);
            }
        }
    };

    public BlinkScheduler(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(repeater, INTERVAL);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(repeater);
    }
}
