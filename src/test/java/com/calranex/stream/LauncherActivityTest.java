/*
 * Robolectric tests for LauncherActivity's boot intro overlay and its "hompla/launcher" channel.
 * The overlay is a FrameLayout whose first child is a TextureView and whose tag holds the
 * PlaybackSession. Tests hand it a surface by hand and advance the main looper's virtual clock.
 * They check that the overlay comes off for clip completion, a twelve-second wait for the first
 * frame, an overrun, a player error, a key or destroy. A boot id saved in the "hompla_boot_intro"
 * preferences marks the intro as shown for this boot, so tests that want a second intro clear it
 * and tests that want none set it first. The final tests cover the settings key and the app list's
 * order, banners and launching.
 */
package com.calranex.stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.TextureView;
import android.widget.FrameLayout;

import app.device.PlaybackSession;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
   private final Application app = RuntimeEnvironment.getApplication();

   @Before
   public void clipLastsThreeSeconds() {
      // Every MediaPlayer reports a 3000 ms duration, which fixes the timings below: completion at
      // 3 s and an overrun deadline at 3000 + 2500 = 5500 ms.
      ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
   }

   private static void idle(long ms) {
      // Moves the looper's virtual clock and runs the tasks that fall due within that span. No
      // real time passes.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
   }

   private LauncherActivity start() {
      return Robolectric.buildActivity(LauncherActivity.class).setup().get();
   }

   /** The display hands the overlay's TextureView its surface. */
   private static PlaybackSession surfaceArrives(LauncherActivity activity) {
      TextureView texture = (TextureView) activity.overlay.getChildAt(0);
      PlaybackSession session = (PlaybackSession) activity.overlay.getTag();
      // There is no display to deliver the surface, so the listener is called directly with a 1920
      // x 1080 size.
      texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 1920, 1080);
      return session;
   }

   private static boolean attached(FrameLayout overlay) {
      // A removed overlay has no parent, so a null parent means detached.
      return overlay.getParent() != null;
   }

   @Test
   public void introPlaysOncePerBootAndCompletionTakesItDown() {
      LauncherActivity activity = start();
      FrameLayout overlay = activity.overlay;
      assertNotNull(overlay);
      assertTrue(attached(overlay));
      assertTrue(overlay.isClickable());
      // The boot id is stored as soon as the intro starts, before any playback.
      assertNotNull(app.getSharedPreferences("hompla_boot_intro", 0).getString("boot_id", null));

      PlaybackSession session = surfaceArrives(activity);
      // 10 ms is enough for the player to be prepared and started once the surface exists.
      idle(10);
      assertTrue(session.prepared);
      assertTrue(session.player.isPlaying());
      // At 3000 ms the clip completes. Completion detaches the overlay, clears the activity's
      // field and releases the player, which leaves session.player null.
      idle(3000);
      assertFalse(attached(overlay));
      assertNull(activity.overlay);
      assertNull(session.player);

      // Same boot: no intro, keys are handled as usual.
      LauncherActivity again = start();
      assertNull(again.overlay);
   }

   @Test
   public void introIsSkippedWhenTheSkipFileExists() throws Exception {
      // A fixed device path. The test creates only what is missing and, in finally, deletes only
      // what it created. Deleting the grandparent succeeds only if that folder is empty.
      File skip = new File("/data/local/hompla_bootvideo");
      File folder = skip.getParentFile();
      boolean madeFolder = !folder.exists() && folder.mkdirs();
      boolean madeFile = skip.createNewFile();
      try {
         assertNull(start().overlay);
         // A skipped intro stores no boot id either.
         assertNull(app.getSharedPreferences("hompla_boot_intro", 0).getString("boot_id", null));
      } finally {
         if (madeFile) skip.delete();
         if (madeFolder) {
            folder.delete();
            folder.getParentFile().delete();
         }
      }
   }

   @Test
   public void noFirstFrameInTwelveSecondsTakesTheOverlayDown() {
      LauncherActivity activity = start();
      FrameLayout overlay = activity.overlay;
      // No surface is ever given, so no frame appears. The overlay is still up at 11 s and gone by
      // 12.1 s, which brackets the twelve-second limit.
      idle(11_000);
      assertTrue(attached(overlay));
      idle(1_100);
      assertFalse(attached(overlay));
      assertNull(activity.overlay);
   }

   @Test
   public void anOverrunOrAnErrorTakesTheOverlayDown() {
      LauncherActivity activity = start();
      FrameLayout overlay = activity.overlay;
      PlaybackSession session = surfaceArrives(activity);
      idle(10);
      // The player stalls: the clip never completes, so duration + 2.5 s ends it.
      session.player.pause();
      idle(5_400);
      assertTrue(attached(overlay));
      idle(200);
      assertFalse(attached(overlay));

      // Clearing the boot id lets a second activity in the same test show the intro again.
      app.getSharedPreferences("hompla_boot_intro", 0).edit().clear().commit();
      LauncherActivity second = Robolectric.buildActivity(LauncherActivity.class).setup().get();
      FrameLayout secondOverlay = second.overlay;
      PlaybackSession secondSession = surfaceArrives(second);
      // A player error takes the overlay down within the next 10 ms, without waiting for any
      // timer.
      shadowOf(secondSession.player).invokeErrorListener(1, 0);
      idle(10);
      assertFalse(attached(secondOverlay));
      assertNull(second.overlay);
      // The timeout that follows an error finds nothing left to take down.
      idle(13_000);
   }

   @Test
   public void theFirstKeyWhileTheOverlayShowsIsConsumedAndDismisses() {
      ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class).setup();
      LauncherActivity activity = controller.get();
      FrameLayout overlay = activity.overlay;
      // The first key is consumed (true). The dismissal itself is posted, hence the 10 ms idle
      // before checking.
      assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)));
      idle(10);
      assertFalse(attached(overlay));
      assertNull(activity.overlay);
      // Now keys pass on.
      assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)));

      app.getSharedPreferences("hompla_boot_intro", 0).edit().clear().commit();
      ActivityController<LauncherActivity> other = Robolectric.buildActivity(LauncherActivity.class).setup();
      FrameLayout otherOverlay = other.get().overlay;
      // Destroying the activity while the intro shows also detaches the overlay.
      other.pause().stop().destroy();
      idle(10);
      assertFalse(attached(otherOverlay));
   }

   @Test
   public void theSettingsKeyOpensSystemSettings() {
      // A stored boot id suppresses the intro for this start.
      app.getSharedPreferences("hompla_boot_intro", 0).edit().putString("boot_id", "any").commit();
      LauncherActivity activity = start();
      // With the field cleared, the key is not taken as an overlay dismissal and reaches the key
      // handling.
      activity.overlay = null;
      // Key code 176 must be consumed and start system settings in a new task.
      assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 176)));
      Intent settings = shadowOf(activity).getNextStartedActivity();
      assertEquals("android.settings.SETTINGS", settings.getAction());
      assertTrue((settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
   }

   /**
    * Registers the package for both the category-wide query and the same query restricted to the
    * package, so listing and per-package launching both resolve it. firstInstallTime feeds the
    * ordering, and the icon resolves to a solid ColorDrawable.
    */
   private void install(String packageName, String category, int flags, long installTime) {
      ResolveInfo info = new ResolveInfo();
      info.activityInfo = new ActivityInfo();
      info.activityInfo.packageName = packageName;
      info.activityInfo.name = packageName + ".Main";
      info.nonLocalizedLabel = "Label " + packageName;
      info.activityInfo.applicationInfo = new ApplicationInfo();
      info.activityInfo.applicationInfo.packageName = packageName;
      info.activityInfo.applicationInfo.flags = flags;
      shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(category), info);
      shadowOf(app.getPackageManager()).addResolveInfoForIntent(
            new Intent(Intent.ACTION_MAIN).addCategory(category).setPackage(packageName), info);
      PackageInfo packageInfo = new PackageInfo();
      packageInfo.packageName = packageName;
      packageInfo.firstInstallTime = installTime;
      packageInfo.applicationInfo = info.activityInfo.applicationInfo;
      shadowOf(app.getPackageManager()).installPackage(packageInfo);
      info.activityInfo.icon = 0x7f010001;
      shadowOf(app.getPackageManager()).addDrawableResolution(packageName, 0x7f010001, new ColorDrawable(0xff336699));
   }

   @Test
   public void listAppsOrdersUserAppsFirstNewestFirstAndLaunchesThem() {
      // com.tcl.tv is unflagged and newest at 900, yet the expected order puts it after the system
      // app.
      install("com.tcl.tv", Intent.CATEGORY_LAUNCHER, 0, 900);
      install("com.system.app", Intent.CATEGORY_LEANBACK_LAUNCHER, ApplicationInfo.FLAG_SYSTEM, 800);
      install("com.user.old", Intent.CATEGORY_LAUNCHER, 0, 100);
      // com.user.new is registered under both categories but appears once in the expected list,
      // reported with leanback true.
      install("com.user.new", Intent.CATEGORY_LEANBACK_LAUNCHER, 0, 500);
      install("com.user.new", Intent.CATEGORY_LAUNCHER, 0, 500);
      app.getSharedPreferences("hompla_boot_intro", 0).edit().putString("boot_id", "any").commit();
      LauncherActivity activity = start();

      // Each entry is a map with at least "package", "label", "leanback" and "banner" keys.
      List<Map> apps = (List<Map>) activity.engine.executor.messenger.send("hompla/launcher", "listApps", null).result;
      List<Object> order = new ArrayList<>();
      for (Map entry : apps) {
         order.add(entry.get("package"));
      }
      assertEquals(List.of("com.user.new", "com.user.old", "com.system.app", "com.tcl.tv"), order);
      assertEquals(Boolean.TRUE, apps.get(0).get("leanback"));
      assertEquals(Boolean.FALSE, apps.get(1).get("leanback"));
      assertEquals("Label com.user.new", apps.get(0).get("label"));
      // A colour has no intrinsic size: its banner is a usable 1 x 1 PNG.
      byte[] banner = (byte[]) apps.get(0).get("banner");
      Bitmap decoded = BitmapFactory.decodeByteArray(banner, 0, banner.length);
      // The bytes decode as a bitmap, and its 1 x 1 size shows the banner was drawn from a
      // drawable without intrinsic size.
      assertArrayEquals(new int[] {1, 1}, new int[] {decoded.getWidth(), decoded.getHeight()});

      assertEquals(Boolean.TRUE, activity.engine.executor.messenger.send("hompla/launcher", "launchApp", Map.of("package", "com.user.new")).result);
      assertEquals("com.user.new", shadowOf(activity).getNextStartedActivity().getPackage());
      // An unknown package replies false rather than failing the call.
      assertEquals(Boolean.FALSE, activity.engine.executor.messenger.send("hompla/launcher", "launchApp", Map.of("package", "missing")).result);
      assertTrue(activity.engine.executor.messenger.send("hompla/launcher", "other", null).notImplemented);
   }
}
