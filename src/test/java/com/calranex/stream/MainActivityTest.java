/*
 * Robolectric tests for MainActivity's start-up, its "hompla/launcher" and "hompla/launcher_optin"
 * channels, DeviceCapabilities, engine arguments and PackageReplacedReceiver. Each test shapes
 * Robolectric's package manager, role manager, device policy, system properties or codec list,
 * starts an activity, and reads the ReplySink that the engine messenger returns for a channel
 * call. Static state written by the code under test is reset after every test. The launcher
 * component's enabled state follows one rule, which the tests exercise from several sides: enabled
 * on a television with no other home app, or when the opt-in is stored.
 */
package com.calranex.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import app.device.DeviceCapabilities;
import app.playback.MediaUtils;

import bridge.Messenger;

import io.flutter.embedding.engine.FlutterShellArgs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import reply.ReplySink;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
   private final Application app = RuntimeEnvironment.getApplication();
   /**
    * The component whose enabled setting the opt-in rule changes. Tests read it back from the
    * package manager.
    */
   private final ComponentName launcher = new ComponentName(app, LauncherActivity.class);

   @After
   public void reset() {
      // Static fields that the code under test writes or caches. Clearing them keeps a seeded
      // estimate, a cached decoder count or the plugin flag from carrying into the next test.
      MediaUtils.lastBitrateEstimate = 0;
      DeviceCapabilities.cachedMaxAvcInstances = null;
      EngineFlags.pluginsReady = false;
   }

   private MainActivity start() {
      return Robolectric.buildActivity(MainActivity.class).setup().get();
   }

   private static ReplySink call(MainActivity activity, String channel, String method, Object arguments) {
      return activity.engine.executor.messenger.send(channel, method, arguments);
   }

   private void becomeTelevision() {
      // The leanback feature is what makes the device count as a television in these tests.
      shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
   }

   private void addHomeApp(String packageName) {
      ResolveInfo info = new ResolveInfo();
      info.activityInfo = new ActivityInfo();
      info.activityInfo.packageName = packageName;
      info.activityInfo.name = packageName + ".Home";
      // A second activity answering the HOME category, which makes another home app present.
      shadowOf(app.getPackageManager()).addResolveInfoForIntent(
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), info);
   }

   @Test
   public void startRegistersTheChannelsAndTheDrmPlayerFactory() {
      MainActivity activity = start();
      Messenger messenger = activity.engine.executor.messenger;
      // Checks the handler keys only, so other registered channels would not fail the test.
      assertTrue(messenger.handlers.keySet().containsAll(
            List.of("hompla/launcher", "hompla/launcher_optin", "calranex/install_permission")));
      assertTrue(activity.engine.platformViews.registry.factories.containsKey("calranex/drm_player"));
      assertTrue(EngineFlags.pluginsReady);
   }

   @Test
   public void statusReportsTheLauncherState() {
      becomeTelevision();
      addHomeApp("com.other.home");
      Map status = (Map) call(start(), "hompla/launcher_optin", "status", null).result;
      // supported is true because the device is a television. enabled is false because a rival
      // home app exists and no opt-in is stored.
      assertEquals(Boolean.TRUE, status.get("supported"));
      assertEquals(Boolean.FALSE, status.get("enabled"));
      assertEquals(Boolean.FALSE, status.get("isHome"));
      assertEquals(Boolean.FALSE, status.get("deviceOwner"));
      assertEquals(List.of("com.other.home"), status.get("rivals"));
   }

   @Test
   public void enableStoresTheOptInEnablesTheLauncherAndOpensHomeSettings() {
      MainActivity activity = start();
      assertEquals(Boolean.TRUE, call(activity, "hompla/launcher_optin", "enable", null).result);
      // Stored in the shared_preferences plugin's file with its "flutter." key prefix, where the
      // Dart side reads it as launcher_opt_in.
      assertTrue(app.getSharedPreferences("FlutterSharedPreferences", 0).getBoolean("flutter.launcher_opt_in", false));
      assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(launcher));
      // No known home activity resolves here and the home role is not available: the settings screen opens.
      assertEquals("android.settings.HOME_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());

      // disable reverses both effects of enable: the flag becomes false and the component
      // disabled.
      assertEquals(Boolean.TRUE, call(activity, "hompla/launcher_optin", "disable", null).result);
      assertFalse(app.getSharedPreferences("FlutterSharedPreferences", 0).getBoolean("flutter.launcher_opt_in", true));
      assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(launcher));
      assertTrue(call(activity, "hompla/launcher_optin", "other", null).notImplemented);
   }

   @Test
   public void enableStartsAKnownHomeActivityThatResolves() {
      ComponentName tvHome = new ComponentName("com.android.tv.settings", "com.android.tv.settings.home.HomeActivity");
      // Once this specific TV settings home activity resolves, enable starts it in place of the
      // generic HOME_SETTINGS screen.
      shadowOf(app.getPackageManager()).addActivityIfNotPresent(tvHome);
      MainActivity activity = start();
      call(activity, "hompla/launcher_optin", "enable", null);
      assertEquals(tvHome, shadowOf(activity).getNextStartedActivity().getComponent());
   }

   @Test
   public void enableRequestsTheHomeRoleWhenItIsAvailableAndNotHeld() {
      android.app.role.RoleManager roles = app.getSystemService(android.app.role.RoleManager.class);
      shadowOf(roles).addAvailableRole("android.app.role.HOME");
      MainActivity activity = start();
      assertEquals(Boolean.TRUE, call(activity, "hompla/launcher_optin", "enable", null).result);
      // An available but unheld home role is requested with startActivityForResult using request
      // code 4711.
      assertEquals(4711, shadowOf(activity).getNextStartedActivityForResult().requestCode);
      // Held, the role is not asked for again, and status reports the app as home.
      shadowOf(roles).addHeldRole("android.app.role.HOME");
      call(activity, "hompla/launcher_optin", "enable", null);
      assertEquals("android.settings.HOME_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
      assertEquals(Boolean.TRUE, ((Map) call(activity, "hompla/launcher_optin", "status", null).result).get("isHome"));
   }

   @Test
   public void asDeviceOwnerEnableMakesTheLauncherThePersistentHome() {
      android.app.admin.DevicePolicyManager policies = app.getSystemService(android.app.admin.DevicePolicyManager.class);
      // Makes the app's own admin receiver the device owner, which status reports as deviceOwner.
      shadowOf(policies).setDeviceOwner(new ComponentName(app, CalranexDeviceAdminReceiver.class));
      MainActivity activity = start();
      assertEquals(Boolean.TRUE, ((Map) call(activity, "hompla/launcher_optin", "status", null).result).get("deviceOwner"));
      call(activity, "hompla/launcher_optin", "enable", null);
      List<IntentFilter> filters = new ArrayList<>();
      List<ComponentName> activities = new ArrayList<>();
      // As device owner, enable registers the launcher as the persistent preferred activity for a
      // filter with the HOME category.
      shadowOf(app.getPackageManager()).getPersistentPreferredActivities(filters, activities, app.getPackageName());
      assertEquals(List.of(launcher), activities);
      assertTrue(filters.get(0).hasCategory(Intent.CATEGORY_HOME));
   }

   @Test
   public void launcherChannelAnswersDeviceFacts() {
      becomeTelevision();
      MainActivity activity = start();
      assertEquals(Boolean.TRUE, call(activity, "hompla/launcher", "isTelevision", null).result);
      // Robolectric's defaults give a device that is not low on RAM and has no PowerVR GPU.
      assertEquals(Boolean.FALSE, call(activity, "hompla/launcher", "isLowRamDevice", null).result);
      assertEquals(Boolean.FALSE, call(activity, "hompla/launcher", "hasPowerVrGpu", null).result);
      // No AVC decoder was added to the shadow codec list, and maxAvcInstances then replies -1.
      assertEquals(-1, call(activity, "hompla/launcher", "maxAvcInstances", null).result);
      assertTrue(call(activity, "hompla/launcher", "nothing", null).notImplemented);
   }

   @Test
   public void modestBoxIsLowRamOrWithoutA64BitAbi() {
      MainActivity activity = start();
      // The expectation follows the test environment's ABI list, so the first assertion holds
      // whatever that list holds. Low RAM then forces true on its own.
      boolean no64Bit = android.os.Build.SUPPORTED_64_BIT_ABIS.length == 0;
      assertEquals(no64Bit, call(activity, "hompla/launcher", "isModestBox", null).result);
      ShadowActivityManager activityManager = shadowOf(app.getSystemService(android.app.ActivityManager.class));
      activityManager.setIsLowRamDevice(true);
      assertEquals(Boolean.TRUE, call(activity, "hompla/launcher", "isLowRamDevice", null).result);
      assertEquals(Boolean.TRUE, call(activity, "hompla/launcher", "isModestBox", null).result);
   }

   @Test
   public void pendingExtrasAreReadOnce() {
      Intent intent = new Intent(app, MainActivity.class).putExtra("hompla_channel", "news").putExtra("hompla_tab", "live");
      MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
      assertEquals("news", call(activity, "hompla/launcher", "pendingChannel", null).result);
      // The first read consumes each extra, so the second read of the same key replies null.
      assertNull(call(activity, "hompla/launcher", "pendingChannel", null).result);
      assertEquals("live", call(activity, "hompla/launcher", "pendingTab", null).result);
      assertNull(call(activity, "hompla/launcher", "pendingTab", null).result);
   }

   @Test
   public void shareOpenUrlAndNewIntent() {
      MainActivity activity = start();
      assertEquals(Boolean.TRUE, call(activity, "hompla/launcher", "shareText", Map.of("text", "hello")).result);
      Intent chooser = shadowOf(activity).getNextStartedActivity();
      assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
      // Only the text inside the chooser's wrapped intent is checked.
      assertEquals("hello", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

      // A missing url replies false and starts nothing.
      assertEquals(Boolean.FALSE, call(activity, "hompla/launcher", "openUrl", Map.of()).result);
      assertEquals(Boolean.TRUE, call(activity, "hompla/launcher", "openUrl", Map.of("url", "https://example.org/a")).result);
      Intent view = shadowOf(activity).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, view.getAction());
      assertEquals("https://example.org/a", view.getDataString());
      assertTrue((view.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

      // A plain http URL is accepted and still replies true.
      assertEquals(Boolean.TRUE, call(activity, "hompla/launcher", "warmConnection", Map.of("url", "http://plain")).result);

      activity.onNewIntent(new Intent("x"));
      // messenger.invoked records calls made toward Dart. A new intent sends "launcherIntent" on
      // the launcher channel.
      assertEquals("launcherIntent", activity.engine.executor.messenger.invoked.get("hompla/launcher").get(0).method);
   }

   @Test
   public void warmConnectionReachesAnHttpsHostOnItsOwnThreadAndSwallowsFailures() throws Exception {
      // A loopback server on a free port with a backlog of one. The 5 s accept timeout makes the
      // test fail rather than hang if no connection comes.
      try (java.net.ServerSocket host = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
         host.setSoTimeout(5000);
         String url = "https://127.0.0.1:" + host.getLocalPort() + "/";
         // The call has already replied before accept runs, so the connection is made from another
         // thread.
         assertEquals(Boolean.TRUE, call(start(), "hompla/launcher", "warmConnection", Map.of("url", url)).result);
         // The TLS handshake starts; this host never answers it, and the app does not mind.
         try (java.net.Socket connection = host.accept()) {
            // At least one byte of the client's handshake arrives. Closing the socket then ends
            // the handshake with an error that must not reach the reply.
            assertTrue(connection.getInputStream().read() >= 0);
         }
      }
   }

   @Test
   public void linkSpeedSeedsTheBandwidthMeterAndNonPositiveIsIgnored() {
      MainActivity activity = start();
      assertEquals(Boolean.TRUE, call(activity, "hompla/launcher", "setLinkSpeed", Map.of("bps", 2_000_000)).result);
      // 2,000,000 bps seeds a meter estimate of 1,700,000, which is 85 percent of the link speed.
      assertEquals(1_700_000L, MediaUtils.createBandwidthMeter(app, false).getBitrateEstimate());
      call(activity, "hompla/launcher", "setLinkSpeed", Map.of("bps", -5));
      // Both a negative speed and a missing one leave the stored estimate at the last valid
      // 2,000,000.
      call(activity, "hompla/launcher", "setLinkSpeed", Map.of());
      assertEquals(2_000_000L, MediaUtils.lastBitrateEstimate);
   }

   @Test
   public void startUpEnablesTheLauncherOnlyByTheOptInRule() {
      // Not a television: the launcher stays disabled.
      start();
      assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(launcher));
      // A television without another home app: enabled.
      becomeTelevision();
      // Each start re-applies the rule, so one test can walk through every case in order.
      start();
      assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(launcher));
      // Another home app and no opt-in: disabled again; with the opt-in stored: enabled.
      addHomeApp("com.other.home");
      start();
      assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(launcher));
      app.getSharedPreferences("FlutterSharedPreferences", 0).edit().putBoolean("flutter.launcher_opt_in", true).commit();
      start();
      assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(launcher));
   }

   @Test
   public void impellerIsDisabledOnPowerVrRealtekAndAllwinner() {
      // With no matching property set, MainActivity does not add the Impeller-off flag.
      assertFalse(new MainActivity().engineArguments().args.contains("--enable-impeller=false"));
      for (String[] probe : new String[][] {{"ro.hardware.egl", "PowerVR"}, {"ro.board.platform", "rtd1619"},
            {"ro.hardware", "Realtek-box"}, {"ro.boot.hardware", "sun50iw9"}}) {
         ShadowSystemProperties.override(probe[0], probe[1]);
         FlutterShellArgs args = new MainActivity().engineArguments();
         assertTrue(probe[0], args.args.contains("--enable-impeller=false"));
         // Reset to empty so the next probe is tested with only its own property set.
         ShadowSystemProperties.override(probe[0], "");
      }
      ShadowSystemProperties.override("ro.hardware", "xsun50iw9");
      // For LauncherActivity, an ro.hardware value with a character before "sun50iw9" adds no flag
      // and leaves render mode 0. A Vulkan property naming powervr switches render mode to 2.
      assertFalse(new LauncherActivity().engineArguments().args.contains("--enable-impeller=false"));
      assertEquals(0, new LauncherActivity().renderMode());
      ShadowSystemProperties.override("ro.hardware.vulkan", "powervr rogue");
      assertEquals(2, new LauncherActivity().renderMode());
   }

   @Test
   public void avcInstancesPreferTheFirstVendorDecoder() {
      // The Android c2 decoder allows 32 instances, but the answer is 6: the first listed vendor
      // decoder wins over larger limits. The result is also cached in the static field.
      addAvcDecoders(Map.of("c2.android.avc.decoder", 32, "OMX.vendor.avc.decoder", 6, "OMX.other.avc.decoder", 4),
            "c2.android.avc.decoder", "OMX.vendor.avc.decoder", "OMX.other.avc.decoder");
      assertEquals(6, DeviceCapabilities.maxAvcInstances());
      assertEquals(6, (int) DeviceCapabilities.cachedMaxAvcInstances);
   }

   @Test
   public void avcInstancesFallBackToTheFirstSoftwareDecoder() {
      // With only software decoders listed, the first one's 16 is chosen over the second one's 32.
      addAvcDecoders(Map.of("OMX.google.h264.decoder", 16, "c2.android.avc.decoder", 32),
            "OMX.google.h264.decoder", "c2.android.avc.decoder");
      assertEquals(16, DeviceCapabilities.maxAvcInstances());
   }

   /** The shadow codec list keeps no instance limit, so it is set on the listed codecs' capabilities. */
   private static void addAvcDecoders(Map<String, Integer> instances, String... names) {
      MediaFormat format = new MediaFormat();
      format.setString(MediaFormat.KEY_MIME, "video/avc");
      for (String name : names) {
         // Every listed name gets the same decoder capabilities for "video/avc". Only the instance
         // limit differs, and it is set afterwards.
         MediaCodecInfo.CodecCapabilities capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
               .setMediaFormat(format).setIsEncoder(false).setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0])
               .setColorFormats(new int[0]).build();
         ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false)
               .setCapabilities(capabilities).build());
      }
      for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
         // The codec info keeps its capabilities in a map keyed by MIME type. Each registered
         // codec's name must be a key in instances, because the limit is looked up by name.
         Map<String, MediaCodecInfo.CodecCapabilities> caps = ReflectionHelpers.getField(info, "mCaps");
         ReflectionHelpers.setField(caps.get("video/avc"), "mMaxSupportedInstances", instances.get(info.getName()));
      }
   }

   @Test
   public void packageReplacedStartsTheAppOrHome() {
      Context context = app;
      ResolveInfo leanback = new ResolveInfo();
      leanback.activityInfo = new ActivityInfo();
      leanback.activityInfo.packageName = app.getPackageName();
      leanback.activityInfo.name = MainActivity.class.getName();
      // Gives this package a leanback launcher entry, which the receiver resolves when the device
      // is not a television.
      shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER).setPackage(app.getPackageName()), leanback);
      // On a device that is not a television, a package replacement restarts the app's own
      // MainActivity.
      new PackageReplacedReceiver().onReceive(context, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
      Intent started = shadowOf(app).getNextStartedActivity();
      assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());

      becomeTelevision();
      new PackageReplacedReceiver().onReceive(context, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
      // On a television with no other home app, the receiver starts a HOME intent and enables the
      // launcher by the opt-in rule.
      assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
      assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(launcher));
   }
}
