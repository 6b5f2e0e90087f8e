/*
 * A Runnable whose action is picked by the mode given at construction, so one class serves two
 * jobs posted against the same PlaybackSession. Mode 0 detaches the overlay view from its parent.
 * Any other mode logs that no first frame appeared and hands the session to Utils.dismissIntro.
 */
package app.device;

import android.util.Log;
import android.view.ViewGroup;
import android.view.ViewParent;

import common.Utils;

public final class OverlayTask implements Runnable {
    public final int mode;
    public final PlaybackSession host;

    public OverlayTask(PlaybackSession playbackSession, int mode) {
        this.mode = mode;
        this.host = playbackSession;
    }

    @Override
    public final void run() {
        ViewGroup viewGroup = null;
        // Only 0 is a distinct case; every other value, not just 1, takes the dismissal branch.
        switch (this.mode) {
            case 0:
                // Detach the overlay from its parent, if it still has one.
                PlaybackSession playbackSession = this.host;
                ViewParent parent = playbackSession.overlay.getParent();
                // getParent is null once the view is detached, so running this twice is harmless;
                // a parent that is not a ViewGroup is also left alone.
                if (parent instanceof ViewGroup) {
                    viewGroup = (ViewGroup) parent;
                }
                if (viewGroup != null) {
                    viewGroup.removeView(playbackSession.overlay);
                    return;
                }
                return;
            default:
                Log.w("HOMPLA", "[INTRO] no first frame in 12000ms; taking the overlay down");
                Utils.dismissIntro(this.host);
                return;
        }
    }
}
