// Stand-in for Flutter's MethodChannel.Result.
package messaging;

public interface CallResult {
   void success(Object result);

   void notImplemented();
}
