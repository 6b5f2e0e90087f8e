// Stand-in for Flutter's FlutterShellArgs: the engine's command-line switches.
package io.flutter.embedding.engine;

import java.util.LinkedHashSet;
import java.util.Set;

public final class FlutterShellArgs {
   public final Set<String> args = new LinkedHashSet<>();

   public void add(String arg) {
      this.args.add(arg);
   }
}
