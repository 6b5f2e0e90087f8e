package app.device;

import android.content.ComponentName;

import java.util.Collections;
import java.util.List;

/**
 * Home-activity components tried, in order, when the launcher is enabled;
 * the first one that resolves is started.
 */
public abstract class HomeActivityRegistry {
    /**
     * Order is priority. An entry that does not resolve on the device is skipped.
     */
    public static final List<ComponentName> homeActivities = Collections.singletonList(
            new ComponentName("com.android.tv.settings", "com.android.tv.settings.home.HomeActivity"));
}
