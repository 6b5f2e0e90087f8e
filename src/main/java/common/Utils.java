package common;

import android.media.MediaPlayer;

import app.device.OverlayTask;
import app.device.PlaybackSession;

import java.io.Closeable;
import java.io.IOException;

public final class Utils {
   /**
    * Takes the boot intro down: the pending timer is cancelled, the player stopped and released,
    * the overlay detached and the launch action told. A second call finds nothing left to release.
    */
   public static void dismissIntro(PlaybackSession session) {
      if (session.pendingTimeout != null) {
         session.handler.removeCallbacks(session.pendingTimeout);
         session.pendingTimeout = null;
      }
      MediaPlayer player = session.player;
      session.player = null;
      if (player != null) {
         try {
            player.stop();
         } catch (Throwable ignored) {
         }
         player.release();
      }
      session.handler.post(new OverlayTask(session, 0));
      if (session.launchAction != null) {
         session.launchAction.invoke();
      }
   }

   /** Closes after a failure; an exception from close is kept on the first one. */
   public static void closeFinally(Closeable closeable, Throwable cause) throws IOException {
      if (closeable == null) {
         return;
      }
      if (cause == null) {
         closeable.close();
         return;
      }
      try {
         closeable.close();
      } catch (Throwable closeFailure) {
         cause.addSuppressed(closeFailure);
      }
   }

   /** A drawable without an intrinsic size (-1) is drawn into a 1 px bitmap side. */
   public static int bitmapDimension(int intrinsicSize) {
      return intrinsicSize > 0 ? intrinsicSize : 1;
   }
}
