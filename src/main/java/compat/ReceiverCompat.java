package compat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

public final class ReceiverCompat {
   /** API 33+: the installer's status broadcast reaches the receiver only if it is exported. */
   public static void register(Context context, BroadcastReceiver receiver, IntentFilter filter) {
      context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
   }
}
