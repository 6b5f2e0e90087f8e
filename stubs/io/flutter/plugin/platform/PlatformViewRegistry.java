// Stand-in for Flutter's PlatformViewRegistry. createView is the Dart side asking for a view.
package io.flutter.plugin.platform;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Flutter's PlatformViewRegistry is an interface; this stub is a concrete class holding the
 * factories.
 */
public final class PlatformViewRegistry {
   public final Map<String, PlatformViewFactory> factories = new HashMap<>();

   public boolean registerViewFactory(String viewType, PlatformViewFactory factory) {
      return this.factories.putIfAbsent(viewType, factory) == null;
   }

   public PlatformView createView(Context context, String viewType, int viewId, Object args) {
      PlatformViewFactory factory = this.factories.get(viewType);
      if (factory == null) {
         throw new IllegalStateException("No view factory for " + viewType);
      }
      return factory.create(context, viewId, args);
   }
}
