/*
 * Sends a first_install analytics event naming this app's own package. The event is sent from the
 * AsyncTask background thread, so the report stays off the main thread; the task holds the given
 * context until it has run.
 */
package com.bralerix.plugin.receiver;

import android.content.Context;
import android.os.AsyncTask;

import common.core.analytics.AnalyticsAgent;

/**
 * Reports the first install, off the main thread.
 */
public class FirstLaunchTask extends AsyncTask<Void, Void, Void> {
    private final Context context;

    public FirstLaunchTask(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        AnalyticsAgent.trackPackageEvent(context, "first_install", context.getPackageName(), null);
        return null;
    }
}
