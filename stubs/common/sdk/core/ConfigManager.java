// Stand-in for the remote-config service: it fetches nothing and only keeps the context it is given.
package common.sdk.core;

import android.content.Context;

public class ConfigManager {
    private static final ConfigManager INSTANCE = new ConfigManager();
    private Context context;

    public static ConfigManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context;
    }
}
