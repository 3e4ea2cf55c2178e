package common.core.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppInfoUtils {
    /**
     * The keyboard app's package, from the string resource "keyboard_package" looked up by name.
     */
    public static String getKeyboardPackageName(Context context) {
        // getIdentifier returns 0 when the resource is absent. getString(0) then throws
        // Resources.NotFoundException.
        int id = context.getResources().getIdentifier("keyboard_package", "string", context.getPackageName());
        return context.getString(id);
    }

    public static int getAppVersion(Context context) {
        return getPackageVersion(context, context.getPackageName());
    }

    /**
     * The versionCode of an installed package, 0 when it is not installed.
     */
    public static int getPackageVersion(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // 0 stands for not installed. Callers test the version with > 0.
            return 0;
        }
    }
}
