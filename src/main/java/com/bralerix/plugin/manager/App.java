/*
 * Sets up process-wide state when the application starts: it keeps a static reference to itself
 * for code that has no Context, and it creates one lazily started background HandlerThread that
 * runOnWorker shares. It also initializes analytics, cross-promotion and configuration, reports a
 * first-launch or start event, and enables the boot and package-install receivers. onCreate sets
 * instance first, so getAppContext returns this object for everything it then starts. Activity
 * creation and destruction are mirrored into ActivityTracker, and memory-pressure callbacks go to
 * Glide's cache.
 */
package com.bralerix.plugin.manager;

import common.core.util.AppInfoUtils;
import common.core.util.DebugSettings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDexApplication;

import com.bumptech.glide.Glide;
import com.ikeyboard.theme.green.horror.devil.R;
import com.bralerix.plugin.receiver.BootReceiver;
import com.bralerix.plugin.receiver.FirstLaunchTask;
import com.bralerix.plugin.receiver.PackageInstallReceiver;
import com.smartcross.app.CrossPromoManager;

import common.core.analytics.AnalyticsAgent;
import common.kit.support.util.ActivityTracker;
import common.kit.tracking.EventData;
import common.sdk.core.ConfigManager;
import data.local.prefs.util.PrefUtils;

public class App extends MultiDexApplication {
    /**
     * workerThread and workerHandler are created together, once, under the class lock in
     * getWorkerHandler; a non-null workerThread means both exist.
     */
    private static HandlerThread workerThread;
    private static Handler workerHandler;
    /**
     * Assigned in onCreate; getAppContext returns null before that.
     */
    private static App instance;

    /**
     * Null runnables are ignored; otherwise the task is queued on the shared worker thread, so
     * tasks posted there run one at a time in posting order.
     */
    public static void runOnWorker(Runnable runnable) {
        if (runnable == null) {
            return;
        }
        Handler workerHandler = getWorkerHandler();
        if (workerHandler != null) {
            workerHandler.post(runnable);
        } else {
            new Thread(runnable).start();
        }
    }

    public static Context getAppContext() {
        return instance;
    }

    /**
     * synchronized so that concurrent first calls start only one HandlerThread; getLooper waits
     * until the started thread has prepared its looper, so the handler is bound to a live queue.
     */
    public static synchronized Handler getWorkerHandler() {
        if (workerThread == null) {
            workerThread = new HandlerThread("Worker");
            workerThread.start();
            workerHandler = new Handler(workerThread.getLooper());
        }
        return workerHandler;
    }

    private void registerLifecycleCallbacks() {
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Each created activity is added and set up in the tracker, and
                // onActivityDestroyed removes it, so the tracker holds an activity only between
                // those two callbacks.
                ActivityTracker.addActivity(activity);
                ActivityTracker.setupActivity(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                ActivityTracker.removeActivity(activity);
            }
        });
    }

    /**
     * The app_launch flag, which defaults to true when absent, chooses the event: the first launch
     * sends app_launch with the app name and both versions, and later launches send app_start with
     * no params.
     */
    public void reportLaunch() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        boolean isFirstLaunch = pref.getBoolean("app_launch", true);
        if (isFirstLaunch) {
            String kbdPackage = AppInfoUtils.getKeyboardPackageName(this);
            EventData.Params params = new EventData.Params();
            params.put("name", getString(R.string.app_name));
            // Appending "" turns the returned version values into strings for the params map.
            params.put("app_version", AppInfoUtils.getAppVersion(this) + "");
            params.put("kbd_version", AppInfoUtils.getPackageVersion(this, kbdPackage) + "");
            AnalyticsAgent.trackPackageEvent(this, "app_launch", getPackageName(), params);
            // The flag is cleared on the worker thread with a blocking commit, so the UI thread
            // never waits on disk; a second reportLaunch before that commit runs would still see
            // true.
            runOnWorker(new Runnable() {
                @Override
                public void run() {
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                            .edit().putBoolean("app_launch", false).commit();
                }
            });
        } else {
            AnalyticsAgent.trackPackageEvent(this, "app_start", getPackageName(), null);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        new DebugSettings.Builder().setDebug(false);
        // Starts the worker thread up front so later runOnWorker calls, including the one in
        // reportLaunch, find it ready.
        getWorkerHandler();
        AnalyticsAgent.init(this, "YOUR_APP_KEY", "YOUR_APP_SECRET");
        CrossPromoManager.init(getApplicationContext());

        ConfigManager.getInstance().init(getApplicationContext());
        StartupManager.getInstance().start();

        reportLaunch();
        BootReceiver.enable(this);
        PackageInstallReceiver.register(this);
        // lastVersion is 0 when nothing has been stored yet.
        int lastVersion = PrefUtils.getInt(this, "last_version", 0);
        // No stored version means this is the first run after install
        boolean firstInstall = (lastVersion == 0);
        if (firstInstall) {
            new FirstLaunchTask(this).execute();
        }
        // Writes 28 whenever the stored value differs, so firstInstall is true only once: stored 0
        // runs FirstLaunchTask, then 28 is saved and the next start skips it.
        if (28 != lastVersion) {
            PrefUtils.putInt(this, "last_version", 28);
        }
        registerLifecycleCallbacks();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Drops Glide's in-memory cache when the system reports low memory.
        Glide.get(this).clearMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Passes the trim level on so Glide shrinks its caches to match.
        Glide.get(this).trimMemory(level);
    }
}
