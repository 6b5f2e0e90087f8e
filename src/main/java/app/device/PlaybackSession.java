/*
 * Mutable state shared by every listener of one intro playback. SurfaceListener fills in player,
 * PreparedListener sets prepared and replaces pendingTimeout, and the dismissal path receives the
 * whole object.
 */
package app.device;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.FrameLayout;

import com.calranex.stream.LauncherActivity;

import launcher.LaunchAction;

public final class PlaybackSession {
    public MediaPlayer player;
    /**
     * Once true, both the surface callback and onPrepared skip their setup, so playback is started
     * at most once per session.
     */
    public boolean prepared;
    /**
     * The most recently posted timeout, kept so it can be removed from the handler before a new
     * one is posted.
     */
    public Runnable pendingTimeout;
    public final LauncherActivity activity;
    public final FrameLayout overlay;
    public final LaunchAction launchAction;
    public final Handler handler;
    public final long startedAtMs;

    public PlaybackSession(LauncherActivity activity, FrameLayout overlay, LaunchAction launchAction) {
        this.activity = activity;
        this.overlay = overlay;
        this.launchAction = launchAction;
        // Bound to the main looper, so every runnable posted through it runs on the UI thread.
        this.handler = new Handler(Looper.getMainLooper());
        this.startedAtMs = SystemClock.elapsedRealtime();
    }
}
