/*
 * Repeats a task every 500 ms on a Handler: the wrapping runnable runs the task and posts itself
 * again only while running stays set, so clearing running ends the loop.
 */
package com.Talrivia.jennie.solo.offline;

import android.os.Handler;

/**
 * Runs a task every interval while running is set. The owner starts it by posting runnable with
 * postDelayed and setting running, and stops it by removing runnable and clearing running.
 */
final class Blinker {
    /**
     * The no-argument Handler is tied to the Looper of the thread that builds the Blinker, so the
     * task runs on that thread.
     */
    final Handler handler = new Handler();
    final long interval = 500L;
    boolean running;
    final Runnable runnable;

    Blinker(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                // Checked before each run, so a post already queued when running is cleared does
                // nothing and the chain stops there.
                if (running) {
                    task.run();
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
