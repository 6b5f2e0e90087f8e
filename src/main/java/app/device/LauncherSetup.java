/*
 * As device owner, the app pins LauncherActivity as the persistent preferred handler of the home
 * intent, so the home action opens it without a chooser. Without device ownership, or on any
 * failure, nothing changes.
 */
package app.device;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.IntentFilter;

import com.calranex.stream.CalranexDeviceAdminReceiver;
import com.calranex.stream.LauncherActivity;

public final class LauncherSetup {
    /**
     * As device owner, the app makes LauncherActivity the persistent preferred home; otherwise
     * the user picks it.
     */
    public static void onLauncherEnabled(Activity activity) {
        // addPersistentPreferredActivity is open only to a device or profile owner, so other
        // callers stop here.
        if (!PlatformUtils.isDeviceOwner(activity)) {
            return;
        }
        try {
            DevicePolicyManager manager = activity.getSystemService(DevicePolicyManager.class);
            IntentFilter home = new IntentFilter("android.intent.action.MAIN");
            home.addCategory("android.intent.category.HOME");
            home.addCategory("android.intent.category.DEFAULT");
            manager.addPersistentPreferredActivity(new ComponentName(activity, CalranexDeviceAdminReceiver.class), home,
                    new ComponentName(activity, LauncherActivity.class));
        } catch (Throwable ignored) {
        }
    }
}
