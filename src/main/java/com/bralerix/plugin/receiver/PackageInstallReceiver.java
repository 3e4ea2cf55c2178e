/*
 * Reports one analytics event when an added package matches the keyboard_package resource. It is
 * registered at run time on the application context.
 */
package com.bralerix.plugin.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import common.core.analytics.AnalyticsAgent;
import common.core.util.AppInfoUtils;

/**
 * Reports the keyboard app's install; other packages are ignored.
 */
public class PackageInstallReceiver extends BroadcastReceiver {
    public static void register(Context context) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        // ACTION_PACKAGE_ADDED carries the package as a package: URI, so without this scheme the
        // filter would match none of these broadcasts.
        filter.addDataScheme("package");
        context.getApplicationContext().registerReceiver(new PackageInstallReceiver(), filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // For package:com.other.app the scheme-specific part is com.other.app. A missing URI gives
        // null, and nothing is reported.
        String packageName = intent.getData() == null ? null : intent.getData().getSchemeSpecificPart();
        if (packageName != null && packageName.equals(AppInfoUtils.getKeyboardPackageName(context))) {
            AnalyticsAgent.trackPackageEvent(context, "kbd_install", packageName, null);
        }
    }
}
