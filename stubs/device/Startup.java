// Stand-in for Flutter's FlutterLoader start-up: no native engine to load here.
package device;

import android.content.Context;

public final class Startup {
   public static boolean started;

   public static void init(Context context) {
      started = true;
   }
}
