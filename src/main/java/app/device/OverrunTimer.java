/*
 * Runnable that logs a playback overrun and passes its PlaybackSession to Utils.dismissIntro.
 * PreparedListener builds it, posts it with a delay and stores it as the session's pendingTimeout
 * so it can be cancelled later.
 */
package app.device;

import android.util.Log;

import common.Utils;

public final class OverrunTimer implements Runnable {
    /**
     * Used only in the log text; this class never schedules itself, so the poster must pass the
     * same value it delays by.
     */
    public final long delayMs;
    public final PlaybackSession session;

    public OverrunTimer(long delayMs, PlaybackSession playbackSession) {
        this.delayMs = delayMs;
        this.session = playbackSession;
    }

    @Override
    public final void run() {
        Log.w("HOMPLA", "[INTRO] playback overran " + this.delayMs + "ms; taking the overlay down");
        Utils.dismissIntro(this.session);
    }
}
