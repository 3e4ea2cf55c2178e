/*
 * Robolectric tests of the launcher screens, drawn with native graphics. They cover which preview
 * MainActivity picks, what its buttons start, where the pointing finger sits as the step flags
 * change, the key-press loop, the box blur and the ripple drawing. open builds MainActivity with a
 * source extra and waits until its icon, screenshot and blurred background show pictures, so each
 * test starts from a loaded screen.
 */
package com.bralerix.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.bralerix.plugin.activity.MainActivity;
import com.bralerix.plugin.activity.WallpaperActivity;
import com.bralerix.plugin.view.PreviewInstallView;
import com.bralerix.plugin.view.PreviewThemeView;
import com.bralerix.plugin.view.RippleTextView;
import com.ikeyboard.theme.green.horror.devil.R;

import common.kit.support.util.BlurUtils;
import data.local.prefs.util.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {
    private ActivityController<MainActivity> open(String source) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("source", source);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        Host.awaitPictures(controller.get(), R.id.ic_icon, R.id.keyboard_screenshot, R.id.iv_bg_blur);
        return controller;
    }

    private static void assertWallpaperButtonOpensWallpaperScreen(Activity activity) {
        // Both preview screens share this button. It must log set_wallpaper_button and start
        // WallpaperActivity with the source it was opened with, which is why both callers open
        // with home.
        activity.findViewById(R.id.setAsWallpaperTV).performClick();
        assertNotNull(Host.event("set_wallpaper_button "));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WallpaperActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("home", started.getStringExtra("source"));
    }

    private static int fingerBelow(Activity activity) {
        View finger = activity.findViewById(R.id.finger);
        assertEquals(View.VISIBLE, finger.getVisibility());
        // The finger's position is its RelativeLayout BELOW rule, so the returned id names the
        // view it points at.
        return ((RelativeLayout.LayoutParams) finger.getLayoutParams()).getRules()[RelativeLayout.BELOW];
    }

    @Test
    public void themeScreenAppliesTheThemeInTheKeyboardApp() throws Exception {
        // Installing the keyboard first makes getPackageVersion positive, so onCreate builds the
        // theme screen.
        Host.installKeyboard();
        Activity activity = open("home").get();
        assertTrue(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof PreviewThemeView);
        activity.findViewById(R.id.install).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Host.KEYBOARD, started.getComponent().getPackageName());
        assertEquals(activity.getPackageName(), started.getStringExtra("theme_package"));
        // The tap's listener sets this flag after launching the keyboard, so it must read true
        // right after the click.
        assertTrue(PrefUtils.getBoolean(activity, "apply_kb"));
        assertWallpaperButtonOpensWallpaperScreen(activity);
    }

    @Test
    public void fingerPointsAtTheNextStep() throws Exception {
        Host.installKeyboard();
        ActivityController<MainActivity> controller = open("home");
        // With neither flag set, the finger starts below the icon.
        assertEquals(R.id.ic_icon, fingerBelow(controller.get()));
        PrefUtils.putBoolean(controller.get(), "apply_kb", true);
        // A pause and resume must reread the flags. After apply_kb the finger moves to the install
        // container. Once apply_wallpaper is also set, it returns to the icon and the wallpaper
        // flag reads false again, so the resume is expected to clear it.
        controller.pause().resume();
        assertEquals(R.id.install_container, fingerBelow(controller.get()));
        PrefUtils.putBoolean(controller.get(), "apply_wallpaper", true);
        controller.pause().resume();
        assertEquals(R.id.ic_icon, fingerBelow(controller.get()));
        assertFalse(PrefUtils.getBoolean(controller.get(), "apply_wallpaper"));

        // apply_kb is still set from above, yet a screen opened from splash is expected to put the
        // finger at the icon.
        ActivityController<MainActivity> splash = open("splash");
        assertEquals(R.id.ic_icon, fingerBelow(splash.get()));
    }

    @Test
    public void reattachedThemeScreenLoopsTheFingerAndPausesThePreview() throws Exception {
        Host.installKeyboard();
        ActivityController<MainActivity> controller = open("home");
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        PreviewThemeView view = (PreviewThemeView) content.getChildAt(0);
        // The keys are the second child of rlPreview, the same child the key-loop test reads.
        View keys = ((ViewGroup) view.findViewById(R.id.rlPreview)).getChildAt(1);
        // Pausing the preview must clear the keys' activated state, and resuming must set it
        // again.
        view.pausePreview();
        assertFalse(keys.isActivated());
        view.resumePreview();
        assertTrue(keys.isActivated());

        // Detaching and reattaching the view, then a pause and resume and 2.5 s of main-looper
        // time, must all run without throwing; no assertion follows.
        content.removeView(view);
        content.addView(view);
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
    }

    @Test
    public void installScreenOpensTheStorePage() throws Exception {
        // No keyboard is installed in this test, so the install screen is shown and the finger
        // stays gone.
        Activity activity = open("home").get();
        assertTrue(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof PreviewInstallView);
        assertEquals(View.GONE, activity.findViewById(R.id.finger).getVisibility());
        activity.findViewById(R.id.install).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("market://details?id=" + Host.KEYBOARD, started.getDataString());
        assertWallpaperButtonOpensWallpaperScreen(activity);
    }

    @Test
    public void keyboardPreviewPressesKeysInTurnWhileResumed() throws Exception {
        ActivityController<MainActivity> controller = open("home");
        ViewGroup keys = (ViewGroup) ((ViewGroup) controller.get().findViewById(R.id.rlPreview)).getChildAt(1);
        // The test expects one step per 300 ms: with 4 keys, a press on key 3 must move to key 0.
        int first = pressedKey(keys);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        int second = pressedKey(keys);
        assertEquals((first + 1) % keys.getChildCount(), second);
        // While paused, 900 ms would be three steps, yet the pressed key must stay the same. After
        // resume, the press must move within 300 ms.
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertEquals(second, pressedKey(keys));
        controller.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertNotEquals(second, pressedKey(keys));
    }

    private static int pressedKey(ViewGroup keys) {
        int pressed = -1;
        for (int i = 0; i < keys.getChildCount(); i++) {
            if (keys.getChildAt(i).isPressed()) {
                // A second pressed child fails here, so the loop must unpress a key before
                // pressing the next; -1 means no key is pressed.
                assertEquals("one key pressed at a time", -1, pressed);
                pressed = i;
            }
        }
        return pressed;
    }

    @Test
    public void blurReturnsANewBlurredBitmapAndKeepsTheSource() {
        // A 20 x 4 bitmap, black in columns 0 to 9 and white in 10 to 19. With radius 2 the far
        // columns 0 and 19 keep their colour, the first white column turns grey, and column 9 ends
        // darker than it.
        Bitmap source = Bitmap.createBitmap(20, 4, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.BLACK);
        for (int x = 10; x < 20; x++) {
            for (int y = 0; y < 4; y++) {
                source.setPixel(x, y, Color.WHITE);
            }
        }
        Bitmap blurred = BlurUtils.blur(source, 2);
        // The source pixel is checked as well, because blur must write into a new bitmap and leave
        // its input unchanged.
        assertNotSame(source, blurred);
        assertEquals(Color.WHITE, source.getPixel(10, 2));
        assertEquals(Color.BLACK, blurred.getPixel(0, 2));
        assertEquals(Color.WHITE, blurred.getPixel(19, 2));
        int edge = Color.red(blurred.getPixel(10, 2));
        assertTrue("edge " + edge, edge > 0 && edge < 255);
        assertTrue(Color.red(blurred.getPixel(9, 2)) < edge);
    }

    @Test
    public void rippleDrawsAnExpandingCircleUntilStopped() throws Exception {
        ActivityController<MainActivity> controller = open("home");
        controller.pause();
        ShadowChoreographer.setPaused(true);
        RippleTextView button = controller.get().findViewById(R.id.install);
        // plain is the button's colour at (20, 20) before any ripple, and each later sample is
        // compared with it.
        int plain = pixel(button, 20, 20);
        button.startRipple(10, 10);
        idleUntilChanged(button, 12, 12, plain);
        // As soon as (12, 12) has changed, the point at x 120 must still be plain. That shows the
        // circle grows out from (10, 10) and does not appear whole; the next call waits for it to
        // change too.
        assertEquals("the circle grows from (10, 10)", plain, pixel(button, 120, 12));
        idleUntilChanged(button, 120, 12, plain);
        button.stopRipple();
        // stopRipple zeroes the radius, so the circle is no longer drawn and the pixel is plain
        // again.
        assertEquals(plain, pixel(button, 12, 12));
    }

    private static void idleUntilChanged(View view, int x, int y, int plain) {
        // Waits at most 30 frames of 16 ms, 480 ms in all, which falls within the 600 ms ripple,
        // before the assertion decides.
        for (int frame = 0; frame < 30 && pixel(view, x, y) == plain; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        assertNotEquals(plain, pixel(view, x, y));
    }

    private static int pixel(View view, int x, int y) {
        // The whole view is drawn into a fresh bitmap on each call, so a sample shows the current
        // radius and alpha of the ripple.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }
}
