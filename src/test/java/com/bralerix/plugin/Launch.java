/*
 * A runnable walk through the launcher screens rather than a check. It opens MainActivity, prints
 * the visible texts and pictures of the screen in front, then clicks each view named in the tap
 * property and follows what the click did. Screens are kept on a stack of activity controllers:
 * finishing one returns to the one below, and starting an activity of this package pushes a new
 * one. The front screen is drawn last to target/launch.png.
 */
package com.bralerix.plugin;


import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bralerix.plugin.activity.MainActivity;
import com.ikeyboard.theme.green.horror.devil.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The start: runs the launcher screen as a user opens it and prints what it shows.
 * mvn -q test -Dtest=Launch [-Dkeyboard=installed] [-Dtap=id,id,...]: each tap clicks the view of that id
 * on the screen in front.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp")
public class Launch {
    @Test
    public void launch() throws Exception {
        // With -Dkeyboard=installed the host reports the keyboard app, so MainActivity shows the
        // theme screen instead of the install screen.
        if ("installed".equals(System.getProperty("keyboard"))) {
            Host.installKeyboard();
        }
        Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
        screens.push(Robolectric.buildActivity(MainActivity.class).setup());
        show(screens.peek().get());
        // An absent tap property gives the empty string, which splits into one empty item, and
        // that item is skipped.
        for (String tap : System.getProperty("tap", "").split(",")) {
            if (tap.isEmpty()) {
                continue;
            }
            Activity activity = screens.peek().get();
            System.out.println("Tap: " + tap);
            // Taps name views by their resource entry name, such as install, which is turned into
            // an id for this package.
            activity.findViewById(activity.getResources().getIdentifier(tap, "id", activity.getPackageName())).performClick();
            Intent started = shadowOf(activity).getNextStartedActivity();
            // A finished screen is torn down and the one below is restarted and resumed, as the
            // back stack would do.
            if (activity.isFinishing()) {
                screens.pop().pause().stop().destroy();
                screens.peek().restart().resume();
            } else if (started != null && started.getComponent() != null
                    && activity.getPackageName().equals(started.getComponent().getPackageName())) {
                // A screen of this package is started for real: the one in front stops, and the
                // new activity is built from the started intent so that it keeps its extras.
                screens.peek().pause().stop();
                Class<? extends Activity> next = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
                screens.push(Robolectric.buildActivity(next, started).setup());
            } else if (started != null) {
                // An intent for another app, such as the store page, is only printed, and the
                // current screen gets a pause and resume as if the user returned.
                System.out.println("Opened: " + started.toUri(0));
                // The user comes back from the other app.
                screens.peek().pause().resume();
            }
            show(screens.peek().get());
        }
        // The front screen's decor view is drawn under the 360 x 800 dp configuration, so the
        // picture shows the whole window as laid out.
        View decor = screens.peek().get().getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(picture));
        try (OutputStream out = new FileOutputStream("target/launch.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/launch.png");
    }

    private static void show(Activity activity) throws InterruptedException {
        // The loop waits until the keyboard screenshot and blurred background show pictures, so
        // the printout does not miss them.
        Host.awaitPictures(activity, R.id.keyboard_screenshot, R.id.iv_bg_blur);
        View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("Screen: " + content.getClass().getName());
        print(content);
    }

    private static void print(View view) {
        // isShown is false when this view or any ancestor is not visible, so hidden branches are
        // skipped whole.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  text: " + ((TextView) view).getText());
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            String name = view.getResources().getResourceEntryName(view.getId());
            if (view.getId() == R.id.finger) {
                // The finger is printed with the id from its RelativeLayout BELOW rule, which
                // tells which view it points at.
                int below = ((RelativeLayout.LayoutParams) view.getLayoutParams()).getRules()[RelativeLayout.BELOW];
                name += " below " + view.getResources().getResourceEntryName(below);
            }
            System.out.println("  picture: " + name);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
