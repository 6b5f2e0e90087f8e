// Stand-in for Flutter's MethodChannel: a named channel on a messenger.
package channel;

import bridge.Messenger;

import messaging.Call;
import messaging.CallHandler;
import messaging.CallResult;

public final class Channel {
   public final Messenger messenger;
   public final String name;

   public Channel(Messenger messenger, String name) {
      this.messenger = messenger;
      this.name = name;
   }

   public void setHandler(CallHandler handler) {
      this.messenger.setHandler(this.name, handler);
   }

   /** A call towards Dart. No Dart code runs here, so a given callback is never answered. */
   public void invoke(String method, Object arguments, CallResult callback) {
      this.messenger.record(this.name, new Call(method, arguments));
   }
}
