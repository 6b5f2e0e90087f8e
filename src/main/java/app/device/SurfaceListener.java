/*
 * Starts the intro clip once the TextureView's surface exists and keeps the crop transform right
 * when the view changes size. On the first available surface it opens a raw resource, builds a
 * MediaPlayer, stores it in the session, attaches the size, prepared, completion and error
 * listeners, and prepares asynchronously. Any failure during that setup goes to
 * Utils.dismissIntro.
 */
package app.device;

import android.content.res.AssetFileDescriptor;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import common.Utils;

public final class SurfaceListener implements TextureView.SurfaceTextureListener {
    public final PlaybackSession session;
    public final TextureView textureView;

    public SurfaceListener(PlaybackSession playbackSession, TextureView textureView) {
        this.session = playbackSession;
        this.textureView = textureView;
    }

    @Override
    public final void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        Surface surface = new Surface(surfaceTexture);
        PlaybackSession playbackSession = this.session;
        // A surface that appears after playback has already started is released at once, so a
        // recreated texture never builds a second player.
        if (playbackSession.prepared) {
            surface.release();
            return;
        }
        try {
            // The raw resource is opened as a file descriptor plus an offset and length into the
            // app package, which setDataSource below takes as given.
            AssetFileDescriptor descriptor = playbackSession.activity.getResources().openRawResourceFd(2131755008);
            // A null descriptor cannot be played, so the new surface is released and the intro is
            // dismissed, with no player created.
            if (descriptor == null) {
                surface.release();
                Utils.dismissIntro(playbackSession);
                return;
            }
            MediaPlayer mediaPlayer = new MediaPlayer();
            // The player is stored before setDataSource, so the session already refers to it if
            // any of the following steps throws.
            playbackSession.player = mediaPlayer;
            mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            // MediaPlayer keeps its own copy of the descriptor, so closing it right after
            // setDataSource is allowed.
            descriptor.close();
            mediaPlayer.setSurface(surface);
            TextureView textureView = this.textureView;
            mediaPlayer.setOnVideoSizeChangedListener(new VideoSizeListener(textureView));
            mediaPlayer.setOnPreparedListener(new PreparedListener(playbackSession, textureView));
            mediaPlayer.setOnCompletionListener(new CompletionListener(playbackSession));
            mediaPlayer.setOnErrorListener(new ErrorListener(playbackSession));
            // All listeners are attached before prepareAsync, so the prepared or error callback
            // cannot fire before it is registered.
            mediaPlayer.prepareAsync();
        } catch (Throwable th) {
            // The surface is released only on failure; on success the player keeps using it.
            Log.e("HOMPLA", "[INTRO] could not start playback", th);
            Utils.dismissIntro(playbackSession);
            surface.release();
        }
    }

    @Override
    public final boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // Returning true lets the TextureView release the SurfaceTexture itself; nothing is
        // stopped or released here.
        return true;
    }

    @Override
    public final void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        // Before the player exists there is nothing to fit, so early size changes are ignored.
        MediaPlayer mediaPlayer = this.session.player;
        if (mediaPlayer != null) {
            int videoWidth = mediaPlayer.getVideoWidth();
            int videoHeight = mediaPlayer.getVideoHeight();
            TextureView textureView = this.textureView;
            // The transform uses the view's current width and height rather than the callback's
            // arguments.
            int viewWidthPx = textureView.getWidth();
            int viewHeightPx = textureView.getHeight();
            if (videoWidth <= 0 || videoHeight <= 0 || viewWidthPx <= 0 || viewHeightPx <= 0) {
                return;
            }
            // Scale the video to cover the whole view, centred, cropping what overflows.
            float viewWidth = viewWidthPx;
            float sourceWidth = videoWidth;
            float viewHeight = viewHeightPx;
            float sourceHeight = videoHeight;
            float scale = Math.max(viewWidth / sourceWidth, viewHeight / sourceHeight);
            float scaledWidth = sourceWidth * scale;
            float scaledHeight = sourceHeight * scale;
            Matrix matrix = new Matrix();
            matrix.setScale(scaledWidth / viewWidth, scaledHeight / viewHeight);
            matrix.postTranslate((viewWidth - scaledWidth) / 2.0f, (viewHeight - scaledHeight) / 2.0f);
            textureView.setTransform(matrix);
        }
    }

    @Override
    public final void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
