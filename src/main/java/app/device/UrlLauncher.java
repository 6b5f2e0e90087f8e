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
            activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
