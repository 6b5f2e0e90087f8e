package app.playback;

import android.content.Context;
import android.net.Uri;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.rtsp.RtspMediaSource;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;

import java.util.Collections;
import java.util.List;

/** Media item for a URI and the media source factory for its kind: 0 uses the context factory, any other RTSP. */
public final class StreamSourceFactory extends PlaybackSource {

    public final int kind;

    public StreamSourceFactory(String url, int kind) {
        super(url);
        this.kind = kind;
    }

    /**
     * Both kinds build the same media item; kind changes only the factory in createMediaSourceFactory.
     * The uri field is cast to String, so any other type throws.
     */
    @Override
    public final MediaItem toMediaItem() {
        switch (kind) {
            case 0:
                {
                    List streamKeys = Collections.EMPTY_LIST;
                    Uri uri = Uri.parse((String) this.uri);
                    return new MediaItem.Builder().setUri(uri).setStreamKeys(streamKeys).build();
                }
            default:
                {
                    List streamKeys = Collections.EMPTY_LIST;
                    Uri uri = Uri.parse((String) this.uri);
                    return new MediaItem.Builder().setUri(uri).setStreamKeys(streamKeys).build();
                }
        }
    }

    /**
     * kind 0 gets the context-based factory. Every other value, including negative ones, gets
     * RtspMediaSource.Factory.
     */
    @Override
    public final MediaSource.Factory createMediaSourceFactory(Context context) {
        switch (kind) {
            case 0:
                return new DefaultMediaSourceFactory(context);
            default:
                return new RtspMediaSource.Factory();
        }
    }
}
