package app.device;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class UrlLauncher {
    /** Opens the URL in whatever handles it, in a new task; false when empty or nothing can. */
    public static Boolean openUrl(Activity activity, String url) {
        if (url.isEmpty()) {
            return false;
        }
        try {
            // 268435456 is FLAG_ACTIVITY_NEW_TASK.
            activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)).addFlags(268435456));
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
