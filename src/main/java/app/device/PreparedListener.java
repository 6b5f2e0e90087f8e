/*
 * Runs once when the intro MediaPlayer finishes preparing. It fits the video over the TextureView,
 * starts playback and logs how long startup took. It then swaps whatever timeout the session held
 * for an OverrunTimer based on the clip's duration. The prepared flag it sets is the same one
 * SurfaceListener checks, so no later surface callback restarts playback.
 */
package app.device;

import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.TextureView;

public final class PreparedListener implements MediaPlayer.OnPreparedListener {
    public final PlaybackSession session;
    public final TextureView textureView;

    public PreparedListener(PlaybackSession playbackSession, TextureView textureView) {
        this.session = playbackSession;
        this.textureView = textureView;
    }

    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        PlaybackSession playbackSession = this.session;
        boolean prepared = playbackSession.prepared;
        Handler handler = playbackSession.handler;
        // A repeat call returns before touching the view, the player or the timers, so start and
        // scheduling happen at most once.
        if (prepared) {
            return;
        }
        int videoWidth = mediaPlayer.getVideoWidth();
        int videoHeight = mediaPlayer.getVideoHeight();
        TextureView textureView = this.textureView;
        int width = textureView.getWidth();
        int height = textureView.getHeight();
        // Zero sizes (view not laid out yet, or video size unknown) skip the transform and avoid
        // dividing by zero. Playback still starts, and VideoSizeListener or the surface size
        // callback applies the transform later.
        if (videoWidth > 0 && videoHeight > 0 && width > 0 && height > 0) {
            // Scale the video to cover the whole view, centred, cropping what overflows.
            float viewWidth = width;
            float sourceWidth = videoWidth;
            float viewHeight = height;
            float sourceHeight = videoHeight;
            float scale = Math.max(viewWidth / sourceWidth, viewHeight / sourceHeight);
            float scaledWidth = sourceWidth * scale;
            float scaledHeight = sourceHeight * scale;
            Matrix matrix = new Matrix();
            matrix.setScale(scaledWidth / viewWidth, scaledHeight / viewHeight);
            matrix.postTranslate((viewWidth - scaledWidth) / 2.0f, (viewHeight - scaledHeight) / 2.0f);
            textureView.setTransform(matrix);
        }
        playbackSession.prepared = true;
        mediaPlayer.start();
        Log.i("HOMPLA", "[INTRO] playing " + mediaPlayer.getVideoWidth() + "x" + mediaPlayer.getVideoHeight() + " " + mediaPlayer.getDuration() + "ms after " + (SystemClock.elapsedRealtime() - playbackSession.startedAtMs) + "ms");
        // The earlier timeout is removed before a new one is posted, so only one pending runnable
        // at a time can end the intro.
        if (playbackSession.pendingTimeout != null) {
            handler.removeCallbacks(playbackSession.pendingTimeout);
        }
        Handler handler2 = playbackSession.handler;
        long duration = mediaPlayer.getDuration();
        // getDuration returns a negative value when the duration is unknown. Clamping it to 0
        // makes the timeout a flat 2500 ms instead of a negative or too-short delay.
        if (duration < 0) {
            duration = 0;
        }
        // Take the overlay down if playback runs 2.5 s past the reported duration.
        long timeoutMs = duration + 2500L;
        OverrunTimer overrunTimer = new OverrunTimer(timeoutMs, playbackSession);
        // Stored before posting, so a later cancel always finds the runnable that is actually
        // queued.
        playbackSession.pendingTimeout = overrunTimer;
        handler2.postDelayed(overrunTimer, timeoutMs);
    }
}
