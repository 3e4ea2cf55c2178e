/*
 * Moves a pressed state through the child views of a preview view, one key every 300 ms, on that
 * view's message queue. prepare must run before startAnimation, because an empty key list makes
 * the start return at once. stopAnimation removes the pending step, reset unpresses every key and
 * rewinds the index, and release drops the view, after which every method leaves it alone.
 * activate and deactivate only toggle the view's activated state.
 */
package com.bralerix.plugin.keyboard;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Animates the keyboard preview that the theme_preview stub inflates: its keys are pressed one
 * after another in a loop.
 */
public class KeyboardPreview {
    private static final long KEY_DELAY = 300;
    private View preview;
    private final List<View> keys = new ArrayList<>();
    private int current;
    private boolean running;
    private final Runnable pressNext = new Runnable() {
        @Override
        public void run() {
            // This ends the loop without posting again if it runs after a stop or after the keys
            // were cleared.
            if (!running || keys.isEmpty()) {
                return;
            }
            keys.get(current).setPressed(false);
            // Wraps to the first key: with 4 keys, current 3 becomes (3 + 1) % 4 = 0.
            current = (current + 1) % keys.size();
            keys.get(current).setPressed(true);
            preview.postDelayed(this, KEY_DELAY);
        }
    };

    public KeyboardPreview(View preview) {
        this.preview = preview;
    }

    /**
     * Finds the keys: the children of the preview.
     */
    public void prepare() {
        keys.clear();
        if (preview instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) preview;
            for (int i = 0; i < group.getChildCount(); i++) {
                keys.add(group.getChildAt(i));
            }
        }
    }

    public void startAnimation() {
        // The running check keeps a second pressNext from being posted, which would make two steps
        // land every 300 ms.
        if (preview == null || running || keys.isEmpty()) {
            return;
        }
        running = true;
        // current keeps its value from a stop, so a restart without reset resumes at the same key;
        // the first move comes 300 ms later.
        keys.get(current).setPressed(true);
        preview.postDelayed(pressNext, KEY_DELAY);
    }

    public void stopAnimation() {
        running = false;
        if (preview != null) {
            preview.removeCallbacks(pressNext);
        }
    }

    /**
     * Unpresses every key; the next start begins again from the first.
     */
    public void reset() {
        for (View key : keys) {
            key.setPressed(false);
        }
        current = 0;
    }

    public void release() {
        stopAnimation();
        keys.clear();
        preview = null;
    }

    public void activate() {
        if (preview != null) {
            preview.setActivated(true);
        }
    }

    public void deactivate() {
        if (preview != null) {
            preview.setActivated(false);
        }
    }
}
