/*
 * When the intro MediaPlayer reaches the end of its clip, logs it and sends the shared
 * PlaybackSession down the same Utils.dismissIntro path that the error and timeout handlers use.
 */
package app.device;

import android.media.MediaPlayer;
import android.util.Log;

import common.Utils;

public final class CompletionListener implements MediaPlayer.OnCompletionListener {
    public final PlaybackSession session;

    public CompletionListener(PlaybackSession playbackSession) {
        this.session = playbackSession;
    }

    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {
        Log.i("HOMPLA", "[INTRO] finished");
        Utils.dismissIntro(this.session);
    }
}
