package com.bralerix.plugin.manager;

import com.bumptech.glide.Glide;

/**
 * The startup work, done once per process on the worker thread.
 */
public class StartupManager {
    private static final StartupManager INSTANCE = new StartupManager();
    /**
     * Read and written only inside the synchronized start.
     */
    private boolean started;

    public static StartupManager getInstance() {
        return INSTANCE;
    }

    /**
     * Sets Glide up on the worker, so that the first screen does not do it on the main thread. A
     * second call does nothing.
     */
    public synchronized void start() {
        if (started) {
            return;
        }
        // Set before posting, so a second call returns even if the worker has not run yet.
        started = true;
        App.runOnWorker(new Runnable() {
            @Override
            public void run() {
                Glide.get(App.getAppContext());
            }
        });
    }
}
