package com.bralerix.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ImageView;

import com.bralerix.plugin.manager.App;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Duration;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * What the tests and the start ask of the Robolectric host: the keyboard app in its package
 * manager, the analytics stand-in's log, and waits for the work the app hands to other threads.
 */
final class Host {
    /**
     * The store link test expects this to be the package the app reads from keyboard_package.
     */
    static final String KEYBOARD = "com.bralerix.keyboard";

    static void installKeyboard() {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = KEYBOARD;
        // Any versionCode above 0 makes the launcher show the theme screen.
        info.versionCode = 1;
        pm.installPackage(info);
        ComponentName main = new ComponentName(KEYBOARD, KEYBOARD + ".MainActivity");
        pm.addActivityIfNotPresent(main);
        // The launcher filter lets getLaunchIntentForPackage find the activity. Without it,
        // tapping apply does nothing.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
    }

    /**
     * The first analytics event logged that starts with the prefix, or null.
     */
    static String event(String prefix) {
        // Tag of the analytics log lines.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AnalyticsAgent")) {
            if (item.msg.startsWith(prefix)) {
                return item.msg;
            }
        }
        return null;
    }

    /**
     * Runs what the worker, the AsyncTask queue and the main looper hold.
     */
    static void settle() {
        try {
            shadowOf(App.getWorkerHandler().getLooper()).idle();
            // SERIAL_EXECUTOR runs tasks one at a time in order. Once this empty task is done,
            // every task queued before it is done too.
            FutureTask<Void> queued = new FutureTask<>(() -> null);
            AsyncTask.SERIAL_EXECUTOR.execute(queued);
            queued.get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // The main looper goes last, so callbacks that background work posted back also run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until each of the image views shows a picture.
     */
    static void awaitPictures(Activity activity, int... imageIds) throws InterruptedException {
        // Pictures load on other threads, so this waits in real time, up to 20 s.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            boolean all = true;
            for (int id : imageIds) {
                all &= ((ImageView) activity.findViewById(id)).getDrawable() != null;
            }
            if (all) {
                return;
            }
            // Gives the loading threads time between looper passes.
            Thread.sleep(20);
        }
        throw new AssertionError("pictures not shown");
    }
}
