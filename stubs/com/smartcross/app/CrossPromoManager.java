// Stand-in for the cross-promotion ad service: it shows no ads and only notes that it was set up.
package com.smartcross.app;

import android.content.Context;
import android.util.Log;

public class CrossPromoManager {
    public static void init(Context context) {
        Log.i("CrossPromoManager", "init " + context.getPackageName());
    }
}
