package app.playback;

import android.content.Context;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.source.MediaSource;

/**
 * What the video player plays: a media item for the source and the factory that makes its media
 * source. The flags are off unless a kind of source sets them.
 */
public abstract class PlaybackSource {
    public final Object uri;

    public PlaybackSource(String uri) {
        this.uri = uri;
    }

    public abstract MediaItem toMediaItem();

    public abstract MediaSource.Factory createMediaSourceFactory(Context context);

    public boolean isLowest() {
        return false;
    }

    public boolean isPreview() {
        return false;
    }

    public boolean isWarm() {
        return false;
    }

    public boolean shouldStartLow() {
        return false;
    }
}
