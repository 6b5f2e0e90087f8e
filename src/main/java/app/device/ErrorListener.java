/*
 * When the intro MediaPlayer reports an error, logs the what and extra codes and passes the shared
 * PlaybackSession to Utils.dismissIntro.
 */
package app.device;

import android.media.MediaPlayer;
import android.util.Log;

import common.Utils;

public final class ErrorListener implements MediaPlayer.OnErrorListener {
    public final PlaybackSession session;

    public ErrorListener(PlaybackSession playbackSession) {
        this.session = playbackSession;
    }

    @Override
    public final boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        Log.e("HOMPLA", "[INTRO] player error what=" + what + " extra=" + extra);
        Utils.dismissIntro(this.session);
        // Returning true marks the error as handled, so MediaPlayer does not go on to call the
        // completion listener and dismissIntro is not triggered a second time from there.
        return true;
    }
}
