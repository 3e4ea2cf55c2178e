// Stand-in for the analytics service: each event is written to the log with the tag "AnalyticsAgent".
package common.core.analytics;

import android.content.Context;
import android.util.Log;

import common.kit.tracking.EventData;

public class AnalyticsAgent {
    private static final String TAG = "AnalyticsAgent";

    public static void init(Context context, String key, String secret) {
        Log.i(TAG, "init " + context.getPackageName() + " key=" + key);
    }

    public static void trackPackageEvent(Context context, String event, String packageName, EventData.Params params) {
        Log.i(TAG, event + " package=" + packageName + (params == null ? "" : " " + params));
    }

    public static void trackEvent(Context context, String event, String action) {
        Log.i(TAG, event + " action=" + action);
    }
}
