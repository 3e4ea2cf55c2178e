// Stand-in for the multidex support library's MultiDexApplication, which no registry serves here.
// On the platforms Robolectric runs, the runtime loads every dex file itself, so it is a plain Application.
package android.support.multidex;

import android.app.Application;

/**
 * Unlike the library class, attachBaseContext here never calls MultiDex.install.
 */
public class MultiDexApplication extends Application {
}
