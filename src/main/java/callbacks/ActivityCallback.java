package callbacks;

import com.calranex.stream.LauncherActivity;

import launcher.LaunchAction;

/**
 * Mode 3 clears the activity's overlay once the intro is down, so the next key is handled as usual.
 */
public final class ActivityCallback implements LaunchAction {
   public final int mode;
   public final LauncherActivity activity;

   public ActivityCallback(int mode, LauncherActivity activity) {
      this.mode = mode;
      this.activity = activity;
   }

   @Override
   public void invoke() {
      if (this.mode == 3) {
         this.activity.overlay = null;
      }
   }
}
