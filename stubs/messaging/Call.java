// Stand-in for Flutter's MethodCall: a method name and its arguments.
package messaging;

import java.util.Map;

public final class Call {
   public final String method;
   public final Object arguments;

   public Call(String method, Object arguments) {
      this.method = method;
      this.arguments = arguments;
   }

   /** One value of map arguments, or null. */
   public Object argument(String key) {
      return this.arguments instanceof Map ? ((Map) this.arguments).get(key) : null;
   }
}
