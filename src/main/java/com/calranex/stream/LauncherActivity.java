/*
 * Serves as the launcher-mode Flutter screen. It opens the engine at the launcher route, connects
 * two method channels to handlers, and collects other installed apps with their labels and PNG
 * banners. On the first launcher start of each boot, onCreate covers the window with a full-screen
 * intro overlay whose view tag carries the PlaybackSession playing it. The overlay field is the
 * shared state: while it is set, dispatchKeyEvent uses the next key press only to dismiss the
 * intro, and onDestroy dismisses it too. At other times key presses play focus or click sounds,
 * and the Settings key opens system settings.
 */
package com.calranex.stream;

import bridge.Messenger;

import callbacks.ActivityCallback;

import channel.Channel;

import kotlin.collections.MapsKt;

import dart.Executor;

import app.device.DeviceCapabilities;
import app.device.OverlayTask;
import app.device.PlaybackSession;
import device.PluginSetup;
import app.device.SurfaceListener;

import embedding.EngineActivity;

import engine.Engine;

import io.flutter.embedding.engine.FlutterShellArgs;

import app.launcher.channel.ChannelHandler;

import intrinsics.Checks;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import streams.TextStreams;

import text.Charsets;

import kotlin.Pair;

import common.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.List;

public final class LauncherActivity extends EngineActivity {
   public static final int $stable = 0;
   /**
    * Uses the same name that MainActivity gives its launcher channel.
    */
   public final String channelName = "hompla/launcher";
   /**
    * Holds the intro container while the boot intro is showing and is null at other times; its tag
    * holds the PlaybackSession, which is how key handling and onDestroy reach the session.
    */
   public FrameLayout overlay;

   /**
    * Fills apps, keyed by package name, with one map for each activity that answers MAIN in the
    * given category, tagged with the leanback flag. This app's own package is skipped, and so is
    * any package already present, so across calls for several categories the first call to find a
    * package keeps it, and LinkedHashMap preserves discovery order. Each entry holds package,
    * label, leanback and banner, where banner is PNG bytes or null.
    */
   public static final void addLaunchableApps(PackageManager manager, LauncherActivity activity, LinkedHashMap apps, String category, boolean leanback) {
      Intent intent = new Intent("android.intent.action.MAIN").addCategory(category);
      List<ResolveInfo> infos = manager.queryIntentActivities(intent, 0);
      for(ResolveInfo info : infos) {
         ActivityInfo activityInfo = info.activityInfo;
         if (activityInfo != null) {
            String packageName = activityInfo.packageName;
            if (packageName != null && !packageName.equals(activity.getPackageName()) && !apps.containsKey(packageName)) {
               CharSequence sequence = info.loadLabel(manager);
               String label;
               // A missing label falls back to the package name, so an app without a label is
               // listed under its package string.
               if (sequence == null || (label = sequence.toString()) == null) {
                  label = packageName;
               }

               // The TV banner is preferred; the regular icon is used only when the activity has
               // no banner.
               Drawable drawable = info.activityInfo.loadBanner(manager);
               if (drawable == null) {
                  drawable = info.loadIcon(manager);
               }

               Pair packagePair = new Pair("package", packageName);
               Pair labelPair = new Pair("label", label);
               Boolean leanbackFlag = leanback;
               Pair leanbackPair = new Pair("leanback", leanbackFlag);
               byte[] banner = null;
               if (drawable != null) {
                  try {
                     Bitmap bitmap;
                     // A BitmapDrawable with a bitmap is compressed directly. Any other drawable
                     // is painted onto a new ARGB_8888 bitmap whose sides come from
                     // Utils.bitmapDimension applied to its intrinsic size.
                     if (drawable instanceof BitmapDrawable && ((BitmapDrawable)drawable).getBitmap() != null) {
                        bitmap = ((BitmapDrawable)drawable).getBitmap();
                     } else {
                        bitmap = Bitmap.createBitmap(Utils.bitmapDimension(drawable.getIntrinsicWidth()),
                              Utils.bitmapDimension(drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bitmap);
                        // The bounds are set to the whole canvas so the drawable fills the bitmap
                        // it is drawn into.
                        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                        drawable.draw(canvas);
                     }

                     ByteArrayOutputStream stream = new ByteArrayOutputStream();
                     byte[] bytes;
                     try {
                        // PNG is lossless, so the quality value of 100 has no effect.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                        bytes = stream.toByteArray();
                     } catch (Throwable e) {
                        // The stream is closed before the exception is rethrown; the outer catch
                        // then absorbs it, leaving banner null while the app is still listed.
                        Utils.closeFinally(stream, e);
                        throw e;
                     }

                     stream.close();
                     banner = bytes;
                  } catch (Throwable e) {
                  }
               }

               apps.put(packageName, MapsKt.mapOf(packagePair, labelPair, leanbackPair, new Pair("banner", banner)));
            }
         }
      }

   }

   @Override
   public String initialRoute() {
      // Starts the Flutter UI at the launcher route rather than the default one.
      return "/launcher";
   }

   @Override
   public void configureEngine(Engine flutterEngine) {
      Checks.checkParameterNotNull(flutterEngine, "flutterEngine");
      // EngineFlags.pluginsReady is a static flag shared with MainActivity, so plugins are
      // registered only for the first engine either activity configures in this process.
      if (!EngineFlags.pluginsReady) {
         PluginSetup.register(flutterEngine);
         EngineFlags.pluginsReady = true;
      }

      Executor executor = flutterEngine.executor;
      // Both channels use the engine's messenger; MainActivity registers the install-permission
      // channel with the same kind of handler.
      Messenger messenger = (Messenger)executor.messenger;
      (new Channel(messenger, "calranex/install_permission")).setHandler(new ChannelHandler(8, this));
      (new Channel((Messenger)executor.messenger, this.channelName)).setHandler(new ChannelHandler(9, this));
   }

   @Override
   public FlutterShellArgs engineArguments() {
      FlutterShellArgs arguments = super.engineArguments();
      // The default shell arguments pass through DeviceCapabilities.disableImpeller before the
      // engine receives them.
      DeviceCapabilities.disableImpeller(arguments);
      return arguments;
   }

   @Override
   public int renderMode() {
      int mode;
      // A PowerVR GPU forces render mode 2; every other device keeps the inherited mode.
      if (DeviceCapabilities.hasPowerVrGpu()) {
         mode = 2;
      } else {
         mode = super.renderMode();
      }

      return mode;
   }

   public boolean dispatchKeyEvent(KeyEvent event) {
      Checks.checkParameterNotNull(event, "event");
      FrameLayout overlay = this.overlay;
      // Action 0 is ACTION_DOWN. While the intro overlay exists, the first key-down of any key
      // only dismisses the intro and is consumed, so Flutter never sees it; the matching key-up
      // finds the field cleared and takes the normal path.
      if (overlay != null && event.getAction() == 0) {
         View overlayView;
         if (this.overlay == null) {
            overlayView = null;
         } else {
            overlayView = this.overlay;
         }

         PlaybackSession session = null;
         Object tag;
         if (overlayView != null) {
            tag = overlayView.getTag();
         } else {
            tag = null;
         }

         if (tag instanceof PlaybackSession) {
            session = (PlaybackSession)tag;
         }

         if (session != null) {
            Utils.dismissIntro(session);
         }

         // Once the field is cleared, interception ends and later keys are handled normally.
         this.overlay = null;
         return true;
      } else {
         // Key code 176 is KEYCODE_SETTINGS and 268435456 is FLAG_ACTIVITY_NEW_TASK. If no
         // settings screen can be started, the key falls through to the sound logic and then to
         // Flutter.
         if (event.getAction() == 0 && event.getKeyCode() == 176) {
            try {
               this.startActivity(new Intent("android.settings.SETTINGS").addFlags(268435456));
               return true;
            } catch (Throwable e) {
            }
         }

         int soundEffect;
         // Only the first down event of a press plays a sound, so holding a direction key does not
         // repeat it.
         if (event.getAction() == 0 && event.getRepeatCount() == 0) {
            label64: {
               soundEffect = event.getKeyCode();
               // Select keys (DPAD_CENTER 23, ENTER 66, BUTTON_A 96, NUMPAD_ENTER 160) play the
               // click effect 0. The arrows 19 to 22 map to the navigation effects up 2, down 4,
               // left 1 and right 3. Any other key skips the sound and goes straight to super.
               if (soundEffect != 23 && soundEffect != 66 && soundEffect != 96 && soundEffect != 160) {
                  switch(soundEffect) {
                  case 19:
                     soundEffect = 2;
                     break label64;
                  case 20:
                     soundEffect = 4;
                     break label64;
                  case 21:
                     soundEffect = 1;
                     break label64;
                  case 22:
                     soundEffect = 3;
                     break label64;
                  default:
                     return super.dispatchKeyEvent(event);
                  }
               }

               soundEffect = 0;
            }

            try {
               // Failures while playing the sound are ignored, so they cannot stop the key from
               // being delivered.
               this.getWindow().getDecorView().playSoundEffect(soundEffect);
            } catch (Throwable e) {
            }
         }

         return super.dispatchKeyEvent(event);
      }
   }

   public void onCreate(Bundle bundle) {
      super.onCreate((Bundle)null);
      boolean shouldPlay = false;

      boolean skipIntro = false;
      try {
         // If this marker file exists, the intro is skipped on every boot.
         skipIntro = (new File("/data/local/hompla_bootvideo")).exists();
      } catch (Throwable e) {
      }

      if (!skipIntro) {
         String bootId;
         try {
            // The kernel's boot_id changes with every boot, so comparing it with the stored value
            // detects the first launcher start after a reboot.
            File file = new File("/proc/sys/kernel/random/boot_id");
            Charset charset = Charsets.UTF8;
            Checks.checkParameterNotNull(charset, "charset");
            InputStreamReader reader = new InputStreamReader(new FileInputStream(file), charset);
            String content;
            try {
               content = TextStreams.readText(reader);
            } catch (Throwable e) {
               Utils.closeFinally(reader, e);
               throw e;
            }

            reader.close();
            // trim removes surrounding whitespace such as the file's trailing newline, so the
            // stored value compares equal on later launches.
            bootId = kotlin.text.StringsKt.trim(content).toString();
         } catch (Throwable e) {
            // no readable boot id: estimate the boot time in minutes instead
            bootId = "est-" + (System.currentTimeMillis() - SystemClock.elapsedRealtime()) / 60000L;
         }

         // In the fallback, a clock of 10,000,000 ms and an uptime of 4,000,000 ms give "est-100".
         // Integer division to whole minutes usually makes every launch in one boot produce the
         // same value.
         SharedPreferences preferences = this.getSharedPreferences("hompla_boot_intro", 0);
         String previousBootId = preferences.getString("boot_id", (String)null);
         if (Checks.areEqual(previousBootId, bootId)) {
            Log.i("HOMPLA", "[INTRO] already played this boot (" + bootId + ")");
         } else {
            Log.i("HOMPLA", "[INTRO] first launcher start since boot (" + previousBootId + " -> " + bootId + ")");
            // The boot id is saved before the overlay is built, so a failed attach still counts as
            // played and the intro is not tried again this boot.
            preferences.edit().putString("boot_id", bootId).apply();
            shouldPlay = true;
         }

         if (shouldPlay) {
            FrameLayout layout = null;
            ActivityCallback callback = new ActivityCallback(3, this);

            try {
               FrameLayout container = new FrameLayout(this);
               // Making the container clickable lets it take touch events, so they do not reach
               // the Flutter view beneath it.
               container.setBackgroundColor(-16120044);
               container.setClickable(true);
               TextureView textureView = new TextureView(this);
               // -1 is MATCH_PARENT, so the video surface fills the container and the container
               // fills the window.
               container.addView((View)textureView, new FrameLayout.LayoutParams(-1, -1));
               PlaybackSession session = new PlaybackSession(this, container, callback);
               textureView.setSurfaceTextureListener(new SurfaceListener(session, textureView));
               this.addContentView(container, new FrameLayout.LayoutParams(-1, -1));
               container.setTag(session);
               // The timeout task is posted to run after 12000 ms on the session's handler, and
               // the session keeps it in pendingTimeout.
               OverlayTask timeout = new OverlayTask(session, 1);
               session.pendingTimeout = timeout;
               session.handler.postDelayed(timeout, 12000L);
               Log.i("HOMPLA", "[INTRO] overlay attached");
               layout = container;
            } catch (Throwable e) {
               Log.e("HOMPLA", "[INTRO] could not attach overlay", e);
            }

            // If attaching threw, layout is still null, so the key and destroy paths treat the
            // intro as absent.
            this.overlay = layout;
         }
      }

   }

   /**
    * Dismisses an intro that is still showing before the activity is torn down, then clears the
    * field so nothing refers to the session afterwards.
    */
   public void onDestroy() {
      Object tag;
      View overlayView = this.overlay;
      if (overlayView != null) {
         tag = overlayView.getTag();
      } else {
         tag = null;
      }

      PlaybackSession session = null;
      if (tag instanceof PlaybackSession) {
         session = (PlaybackSession)tag;
      }

      if (session != null) {
         Utils.dismissIntro(session);
      }

      this.overlay = null;
      super.onDestroy();
   }
}
