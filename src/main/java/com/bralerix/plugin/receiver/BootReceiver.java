package com.bralerix.plugin.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import common.core.analytics.AnalyticsAgent;

/**
 * Disabled in the manifest until the app has run once. Its start of the process after a reboot
 * runs App.onCreate, which sets the app going again.
 */
public class BootReceiver extends BroadcastReceiver {
    public static void enable(Context context) {
        // DONT_KILL_APP keeps the running process alive while the enabled state changes. The state
        // persists across restarts.
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, BootReceiver.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions sent to this receiver are ignored.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            AnalyticsAgent.trackEvent(context, "boot_completed", intent.getAction());
        }
    }
}
