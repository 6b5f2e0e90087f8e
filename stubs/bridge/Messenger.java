// Stand-in for Flutter's BinaryMessenger. The app's channels register their handlers here; the Dart
// side (a test, the start) sends a method call to a channel by name and reads the reply, and reads
// what the app invoked on each channel.
package bridge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import messaging.Call;
import messaging.CallHandler;

import reply.ReplySink;

public final class Messenger {
   public final Map<String, CallHandler> handlers = new HashMap<>();
   /** Calls the app made towards Dart, by channel name, in order. */
   public final Map<String, List<Call>> invoked = new LinkedHashMap<>();

   public void setHandler(String channel, CallHandler handler) {
      if (handler == null) {
         this.handlers.remove(channel);
      } else {
         this.handlers.put(channel, handler);
      }
   }

   public void record(String channel, Call call) {
      this.invoked.computeIfAbsent(channel, name -> new ArrayList<>()).add(call);
   }

   /** The Dart side: a channel with no handler answers notImplemented, as Flutter does. */
   public ReplySink send(String channel, String method, Object arguments) {
      ReplySink reply = new ReplySink();
      CallHandler handler = this.handlers.get(channel);
      if (handler == null) {
         reply.notImplemented();
      } else {
         handler.onMethodCall(new Call(method, arguments), reply);
      }
      return reply;
   }
}
