/*
 * On any broadcast it receives, brings the LauncherActivity component in line with the launcher
 * opt-in check, the same way MainActivity does. After this app's own package is replaced, it
 * restarts the UI: the home screen when launcher mode is on, or else the app's TV launch intent,
 * or else its regular launch intent.
 */
package com.calranex.stream;

import intrinsics.Checks;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import app.device.PlatformUtils;
import device.Startup;

public final class PackageReplacedReceiver extends BroadcastReceiver {
   public void onReceive(Context context, Intent intent) {
      Checks.checkParameterNotNull(context, "context");
      Checks.checkParameterNotNull(intent, "intent");

      // This stays false if Startup.init or the opt-in check throws, so such a failure relaunches
      // the app instead of the home screen.
      boolean launcherEnabled = false;
      try {
         Startup.init(context);
         PackageManager packageManager = context.getPackageManager();
         launcherEnabled = PlatformUtils.shouldShowLauncherOptIn(context);
         int state;
         if (launcherEnabled) {
            state = 1;
         } else {
            state = 2;
         }

         ComponentName name = new ComponentName(context, LauncherActivity.class);
         if (packageManager.getComponentEnabledSetting(name) != state) {
            packageManager.setComponentEnabledSetting(name, state, 1);
         }
      } catch (Throwable e) {
      }

      if (Checks.areEqual(intent.getAction(), "android.intent.action.MY_PACKAGE_REPLACED")) {
         if (launcherEnabled) {
            try {
               // 268435456 is FLAG_ACTIVITY_NEW_TASK, which a receiver's context needs in order to
               // start an activity.
               context.startActivity((new Intent("android.intent.action.MAIN")).addCategory("android.intent.category.HOME").addFlags(268435456));
            } catch (Exception e) {
            }
         } else {
            PackageManager packageManager = context.getPackageManager();
            // The leanback launch intent is tried first; if neither launch intent exists, nothing
            // is started.
            Intent launchIntent = packageManager.getLeanbackLaunchIntentForPackage(context.getPackageName());
            if (launchIntent == null) {
               launchIntent = packageManager.getLaunchIntentForPackage(context.getPackageName());
               if (launchIntent == null) {
                  return;
               }
            }

            launchIntent.addFlags(268435456);

            try {
               context.startActivity(launchIntent);
            } catch (Exception e) {
            }
         }
      }

   }
}
