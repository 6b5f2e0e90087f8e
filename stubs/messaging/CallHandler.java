// Stand-in for Flutter's MethodChannel.MethodCallHandler.
package messaging;

public interface CallHandler {
   void onMethodCall(Call call, CallResult result);
}
