/*
 * Keeps the intro video covering its TextureView whenever the player reports a new video size, by
 * setting a centre-crop matrix on the view. It holds no session state and skips the update while
 * either the video or the view has no size yet.
 */
package app.device;

import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.view.TextureView;

public final class VideoSizeListener implements MediaPlayer.OnVideoSizeChangedListener {
    public final TextureView textureView;

    public VideoSizeListener(TextureView textureView) {
        this.textureView = textureView;
    }

    @Override
    public final void onVideoSizeChanged(MediaPlayer mediaPlayer, int videoWidth, int videoHeight) {
        TextureView textureView = this.textureView;
        int width = textureView.getWidth();
        int height = textureView.getHeight();
        if (videoWidth <= 0 || videoHeight <= 0 || width <= 0 || height <= 0) {
            return;
        }
        // Scale the video to cover the whole view, centred, cropping what overflows.
        float viewWidth = width;
        float sourceWidth = videoWidth;
        float viewHeight = height;
        float sourceHeight = videoHeight;
        // TextureView first stretches the frame to fill the view, so the matrix is expressed
        // relative to the view's size. Example: view 1080x1920 and video 1920x1080 give scale =
        // max(0.5625, 1.778) = 1.778 and a scaled size of about 3413x1920. The matrix then scales
        // x by 3.16 and y by 1, and shifts x by (1080-3413)/2 = -1167, cropping evenly from both
        // sides.
        float scale = Math.max(viewWidth / sourceWidth, viewHeight / sourceHeight);
        float scaledWidth = sourceWidth * scale;
        float scaledHeight = sourceHeight * scale;
        Matrix matrix = new Matrix();
        matrix.setScale(scaledWidth / viewWidth, scaledHeight / viewHeight);
        matrix.postTranslate((viewWidth - scaledWidth) / 2.0f, (viewHeight - scaledHeight) / 2.0f);
        textureView.setTransform(matrix);
    }
}
