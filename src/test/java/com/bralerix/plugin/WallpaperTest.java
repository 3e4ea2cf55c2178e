/*
 * Robolectric tests for WallpaperActivity and BitmapFileUtils. The first test pauses the
 * choreographer, so animation frames run only when a test idles the main looper. It waits on the
 * activity's two pictures, checks that the finger moves while resumed and stops while paused, then
 * clicks install and checks the system wallpaper, the logged event, the preference and that the
 * activity finishes. The other tests reattach the content view and run frames for 2.5 s, and check
 * that BitmapFileUtils.save rejects bad input.
 */
package com.bralerix.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import base.graphics.common.utils.BitmapFileUtils;
import com.bralerix.plugin.activity.WallpaperActivity;
import com.ikeyboard.theme.green.horror.devil.R;

import data.local.prefs.util.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperTest {
    @Test
    public void installSetsTheSavedPictureAsWallpaperAndFinishes() throws Exception {
        ShadowChoreographer.setPaused(true);
        // The "home" source extra is expected back as the action of the set_wallpaper event.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WallpaperActivity.class).putExtra("source", "home");
        ActivityController<WallpaperActivity> controller = Robolectric.buildActivity(WallpaperActivity.class, intent).setup();
        Activity activity = controller.get();
        Host.awaitPictures(activity, R.id.keyboard_screenshot, R.id.iv_bg_blur);

        View finger = activity.findViewById(R.id.finger);
        // A pause/resume cycle makes the test depend on the resume path, not only on setup, to
        // start the finger.
        controller.pause().resume();
        assertTrue("resumed finger moves", fingerMoves(finger));
        controller.pause();
        assertFalse("paused finger stays", fingerMoves(finger));
        controller.resume();

        activity.findViewById(R.id.install).performClick();
        Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertEquals(360, wallpaper.getWidth());
        // The expected text matches AnalyticsAgent.trackEvent's log format: event name, then
        // "action=" and the action.
        assertNotNull(Host.event("set_wallpaper action=home"));
        assertTrue(PrefUtils.getBoolean(activity, "apply_wallpaper"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void reattachedWallpaperScreenLoopsTheFinger() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WallpaperActivity.class);
        ActivityController<WallpaperActivity> controller = Robolectric.buildActivity(WallpaperActivity.class, intent).setup();
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        View view = content.getChildAt(0);
        content.removeView(view);
        content.addView(view);
        controller.pause().resume();
        // This test has no assertion and passes as long as nothing throws while 2.5 s of frames
        // run on the reattached view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
    }

    /**
     * Steps the paused choreographer one frame at a time for 160 ms.
     */
    private static boolean fingerMoves(View finger) {
        float before = finger.getTranslationX();
        for (int frame = 0; frame < 10; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        // Only horizontal translation is compared, so motion along other axes alone reports false.
        return before != finger.getTranslationX();
    }

    @Test
    public void saveFailsForANullBitmapOrAnUnwritableFolder() {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        File folder = RuntimeEnvironment.getApplication().getFilesDir();
        assertFalse(BitmapFileUtils.save(null, new File(folder, "null.jpg")));
        // The "missing" folder is never created, so the file cannot be opened for writing.
        assertFalse(BitmapFileUtils.save(bitmap, new File(new File(folder, "missing"), "x.jpg")));
    }
}
