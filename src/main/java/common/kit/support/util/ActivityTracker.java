/*
 * A static list of activities plus one current activity, with every method synchronized on the
 * class. setupActivity sets the current one.
 */
package common.kit.support.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the live activities and the one created last.
 */
public class ActivityTracker {
    private static final List<Activity> activities = new ArrayList<>();
    private static Activity currentActivity;

    public static synchronized void addActivity(Activity activity) {
        activities.add(activity);
    }

    public static synchronized void removeActivity(Activity activity) {
        activities.remove(activity);
        // The current activity is cleared only if it is the one removed; removing any other leaves
        // it set.
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }

    public static synchronized void setupActivity(Activity activity) {
        currentActivity = activity;
    }
}
