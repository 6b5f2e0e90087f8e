// Stand-in for Flutter's FlutterEngine: it holds the Dart executor, whose messenger carries the
// method channels, and the platform views controller. No Dart code runs; tests and the start play
// the Dart side through the messenger.
package engine;

import dart.Executor;

import io.flutter.embedding.engine.FlutterShellArgs;
import io.flutter.plugin.platform.PlatformViewsController;

public final class Engine {
   public final FlutterShellArgs shellArgs;
   public final String initialRoute;
   public final int renderMode;
   public final Executor executor = new Executor();
   public final PlatformViewsController platformViews = new PlatformViewsController();

   public Engine(FlutterShellArgs shellArgs, String initialRoute, int renderMode) {
      this.shellArgs = shellArgs;
      this.initialRoute = initialRoute;
      this.renderMode = renderMode;
   }
}
