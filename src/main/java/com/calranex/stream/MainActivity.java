/*
 * Runs the app's main Flutter screen. Each time the engine is configured, it enables or disables
 * the separate LauncherActivity component according to PlatformUtils.shouldShowLauncherOptIn. It
 * registers the launcher, launcher opt-in and install-permission channels, plus a DRM player
 * platform view, on the engine's messenger. The launcher channel is kept in a field so that
 * onNewIntent can notify the Dart side.
 */
package com.calranex.stream;

import bridge.Messenger;

import channel.Channel;

import dart.Executor;

import app.device.DeviceCapabilities;
import app.device.LauncherMethodHandler;
import app.device.PlatformUtils;
import device.PluginSetup;
import device.Startup;

import drm.DrmPlayerFactory;

import io.flutter.embedding.engine.FlutterShellArgs;

import embedding.EngineActivity;

import engine.Engine;

import app.launcher.channel.ChannelHandler;

import intrinsics.Checks;

import android.content.ComponentName;
import android.content.Intent;

import io.flutter.plugin.platform.PlatformViewRegistry;

public final class MainActivity extends EngineActivity {
   public static final int $stable = 0;
   public Channel launcherChannel;

   @Override
   public void configureEngine(Engine flutterEngine) {
      Checks.checkParameterNotNull(flutterEngine, "flutterEngine");
      Executor executor = flutterEngine.executor;
      // This flag is shared with LauncherActivity, so plugins are registered once per process.
      if (!EngineFlags.pluginsReady) {
         PluginSetup.register(flutterEngine);
         EngineFlags.pluginsReady = true;
      }

      // Any failure here is ignored, so the channels below are registered anyway.
      try {
         Startup.init(this);
         int state;
         // States 1 and 2 are COMPONENT_ENABLED_STATE_ENABLED and DISABLED.
         if (PlatformUtils.shouldShowLauncherOptIn(this)) {
            state = 1;
         } else {
            state = 2;
         }

         ComponentName name = new ComponentName(this, LauncherActivity.class);
         // The setting is written only when it differs; flag 1 is DONT_KILL_APP, so the change
         // does not stop the running app.
         if (this.getPackageManager().getComponentEnabledSetting(name) != state) {
            this.getPackageManager().setComponentEnabledSetting(name, state, 1);
         }
      } catch (Throwable e) {
      }

      Messenger launcherMessenger = (Messenger)executor.messenger;
      Messenger messenger = (Messenger)executor.messenger;
      this.launcherChannel = new Channel(launcherMessenger, "hompla/launcher");
      Channel channel = this.launcherChannel;
      if (channel != null) {
         channel.setHandler(new LauncherMethodHandler(this, 1));
      }

      PlatformViewRegistry registry = flutterEngine.platformViews.registry;
      Checks.checkExpressionNotNull(messenger, "getBinaryMessenger(...)");
      // Dart code can embed the DRM player by using the view type calranex/drm_player.
      registry.registerViewFactory("calranex/drm_player", new DrmPlayerFactory(messenger));
      Checks.checkExpressionNotNull(messenger, "getBinaryMessenger(...)");
      new Channel(messenger, "calranex/install_permission").setHandler(new ChannelHandler(8, this));
      Checks.checkExpressionNotNull(messenger, "getBinaryMessenger(...)");
      (new Channel(messenger, "hompla/launcher_optin")).setHandler(new LauncherMethodHandler(this, 0));
   }

   @Override
   public FlutterShellArgs engineArguments() {
      FlutterShellArgs arguments = super.engineArguments();
      DeviceCapabilities.disableImpeller(arguments);
      return arguments;
   }

   public void onNewIntent(Intent intent) {
      Checks.checkParameterNotNull(intent, "intent");
      super.onNewIntent(intent);
      // setIntent makes later getIntent calls return this intent; the Dart side then receives a
      // launcherIntent call with no arguments and no result callback.
      this.setIntent(intent);
      Channel channel = this.launcherChannel;
      if (channel != null) {
         channel.invoke("launcherIntent", null, null);
      }

   }
}
