// Stand-in for Flutter's GeneratedPluginRegistrant: the app's plugins are Dart packages that are not
// part of these sources, so there is nothing to register; it counts the registrations.
package device;

import engine.Engine;

public final class PluginSetup {
   public static int registrations;

   public static void register(Engine engine) {
      registrations++;
   }
}
