/*
 * Robolectric tests of the application object: its start-up reports, the boot and package
 * receivers, the worker thread, and Glide's memory callbacks. Events are read through Host.event,
 * which scans the log under the AnalyticsAgent tag. Host.settle runs what was posted to the
 * worker, the AsyncTask queue and the main looper before anything is asserted.
 */
package com.bralerix.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;

import com.bralerix.plugin.manager.App;
import com.bralerix.plugin.receiver.BootReceiver;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

import data.local.prefs.util.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * The runner creates the App and runs its onCreate before each test, so the first start has
     * already happened here.
     */
    private final App app = (App) RuntimeEnvironment.getApplication();

    @Test
    public void firstStartReportsLaunchAndInstallThenLaterStartsReportStart() throws Exception {
        Host.settle();
        String launch = Host.event("app_launch ");
        assertTrue(launch, launch.contains("name=Green Horror Devil Keyboard Theme"));
        // The host has no keyboard app installed in this test, so the launch event is expected to
        // carry kbd_version=0.
        assertTrue(launch, launch.contains("app_version=28") && launch.contains("kbd_version=0"));
        assertNotNull(Host.event("first_install package=" + app.getPackageName()));
        assertEquals(28, PrefUtils.getInt(app, "last_version", 0));

        // Clearing the log leaves only the second start's events. With last_version already 28,
        // this start is expected to report app_start and neither first-start event.
        ShadowLog.clear();
        app.onCreate();
        Host.settle();
        assertNotNull(Host.event("app_start package=" + app.getPackageName()));
        assertNull(Host.event("app_launch "));
        assertNull(Host.event("first_install "));
    }

    @Test
    public void bootReceiverIsEnabledByTheStartAndReportsBoot() {
        ComponentName boot = new ComponentName(app, BootReceiver.class);
        // The test expects the App's start to have enabled the receiver before any boot broadcast
        // is sent.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getComponentEnabledSetting(boot));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setComponent(boot));
        Host.settle();
        assertNotNull(Host.event("boot_completed action=" + Intent.ACTION_BOOT_COMPLETED));
    }

    @Test
    public void packageInstallReceiverReportsOnlyTheKeyboardApp() {
        // The package that does not match is sent first, so the null check shows it was filtered
        // out and not merely still waiting to be delivered.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.other.app")));
        Host.settle();
        assertNull(Host.event("kbd_install "));
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + Host.KEYBOARD)));
        Host.settle();
        assertNotNull(Host.event("kbd_install package=" + Host.KEYBOARD));
    }

    @Test
    public void runOnWorkerUsesTheOneWorkerThreadAndDropsNull() {
        List<Thread> threads = new CopyOnWriteArrayList<>();
        // The null is queued first to show that it is dropped without stopping the two tasks
        // queued after it.
        App.runOnWorker(null);
        App.runOnWorker(() -> threads.add(Thread.currentThread()));
        App.runOnWorker(() -> threads.add(Thread.currentThread()));
        // Idling the worker's looper runs its queue. Both tasks must have run on one thread named
        // Worker.
        shadowOf(App.getWorkerHandler().getLooper()).idle();
        assertEquals(2, threads.size());
        assertEquals("Worker", threads.get(0).getName());
        assertEquals(threads.get(0), threads.get(1));
    }

    @Test
    public void lowMemoryAndTrimMemoryEmptyGlidesPool() {
        BitmapPool pool = Glide.get(app).getBitmapPool();
        pool.put(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        // Each memory callback must empty the pool, so a bitmap put in just before can no longer
        // be taken. The final put and get show the pool still works afterwards.
        app.onLowMemory();
        assertNull(pool.get(8, 8, Bitmap.Config.ARGB_8888));
        pool.put(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_MODERATE);
        assertNull(pool.get(8, 8, Bitmap.Config.ARGB_8888));
        pool.put(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        assertNotNull(pool.get(8, 8, Bitmap.Config.ARGB_8888));
    }
}
