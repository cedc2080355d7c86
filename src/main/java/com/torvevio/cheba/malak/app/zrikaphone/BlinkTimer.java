package com.torvevio.cheba.malak.app.zrikaphone;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every interval on the main thread while running is set. The caller starts it by
 * posting runnable and setting running, and stops it by removing runnable and clearing running.
 */
public class BlinkTimer {
    public final Handler handler;
    public final Runnable runnable;
    public long interval;
    public boolean running;

    public BlinkTimer(final Runnable task) {
        this.handler = new Handler(Looper.getMainLooper());
        this.interval = 500L;
        this.running = false;
        this.runnable = new Runnable() {
            @Override
            public final void run() {
                task.run();
                if (BlinkTimer.this.running) {
                    BlinkTimer.this.handler.postDelayed(this, BlinkTimer.this.interval);
                }
            }
        };
    }
}
