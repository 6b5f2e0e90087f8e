// Stand-in for Flutter's DartExecutor: only the binary messenger the app's channels use.
package dart;

import bridge.Messenger;

public final class Executor {
   public final Messenger messenger = new Messenger();
}
