/*
 * Runs start-up on a simulated television under Robolectric and prints what the Dart side would
 * receive. The shadow package manager gets the leanback feature and two launchable apps first, and
 * then each activity runs through create, start and resume. Every activity builds its own engine
 * and messenger, so each call goes to the messenger of the activity whose handlers should answer.
 */
package com.calranex.stream;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import bridge.Messenger;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: MainActivity, then LauncherActivity, created, started and resumed as Android does,
 * with the Dart side played through the Flutter stand-in. Each reply is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
   @Test
   public void start() {
      // The device: a television with two apps installed.
      PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
      // Makes hasSystemFeature(FEATURE_LEANBACK) answer true, so the device passes for a
      // television.
      shadowOf(packages).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
      installApp(packages, "com.example.news", "News", Intent.CATEGORY_LEANBACK_LAUNCHER);
      installApp(packages, "com.example.files", "Files", Intent.CATEGORY_LAUNCHER);

      MainActivity main = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
      Messenger messenger = main.engine.executor.messenger;
      // Printing the ReplySink shows the result, notImplemented when no handler is set for the
      // channel, or no reply yet.
      System.out.println("MainActivity hompla/launcher_optin status -> " + messenger.send("hompla/launcher_optin", "status", null));
      System.out.println("MainActivity hompla/launcher isTelevision -> " + messenger.send("hompla/launcher", "isTelevision", null));

      LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).create().start().resume().get();
      // Runs the tasks posted to the main looper, so work LauncherActivity queued during start-up
      // is done before the apps are listed.
      shadowOf(Looper.getMainLooper()).idle();
      Object apps = launcher.engine.executor.messenger.send("hompla/launcher", "listApps", null).result;
      System.out.println("LauncherActivity hompla/launcher listApps -> " + describe((List<Map>) apps));
   }

   /**
    * Makes info one answer to a query for an ACTION_MAIN intent of the given category.
    */
   private static void installApp(PackageManager packages, String packageName, String label, String category) {
      ResolveInfo info = new ResolveInfo();
      info.activityInfo = new ActivityInfo();
      info.activityInfo.packageName = packageName;
      info.activityInfo.name = packageName + ".Main";
      info.nonLocalizedLabel = label;
      shadowOf(packages).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(category), info);
   }

   private static String describe(List<Map> apps) {
      StringBuilder text = new StringBuilder("[");
      for (Map app : apps) {
         // A length above 1 means an entry already follows the opening bracket, so a comma goes
         // first: "[a (A, leanback x), b (B, leanback y)]".
         text.append(text.length() > 1 ? ", " : "").append(app.get("package")).append(" (").append(app.get("label"))
               .append(", leanback ").append(app.get("leanback")).append(")");
      }
      return text.append("]").toString();
   }
}
