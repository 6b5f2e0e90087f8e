// Stand-in for Flutter's PlatformViewsController: only its registry.
package io.flutter.plugin.platform;

public final class PlatformViewsController {
   public final PlatformViewRegistry registry = new PlatformViewRegistry();
}
