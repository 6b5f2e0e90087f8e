/*
 * Describes a stream to play from its URL, format code, request headers and user agent, and turns
 * it into a MediaItem and a MediaSource.Factory for the player. The constructor strips four flag
 * headers from the header map and records them as booleans, which the overridden queries then
 * return. shouldStartLow also returns true for sources that MediaUtils.isTrustedSource accepts.
 * The headers left in the map are set as default request properties on the HTTP data source
 * factory.
 */
package app.playback;

import android.content.Context;
import android.net.Uri;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public final class StreamMediaRequest extends PlaybackSource {
    public final int streamType;
    /**
     * This is the same map object the caller passed in, so removing the flag headers in the
     * constructor also changes the caller's map.
     */
    public final HashMap requestHeaders;
    public final String userAgent;
    public final boolean startLow;
    public final boolean preview;
    public final boolean warm;
    public final boolean lowest;

    public StreamMediaRequest(String url, int streamType, HashMap<String, String> extraHeaders, String userAgent) {
        super(url);
        this.streamType = streamType;
        this.requestHeaders = extraHeaders;
        this.userAgent = userAgent;
        // Flag headers are consumed here and not sent with the requests.
        Iterator<String> iterator = extraHeaders.keySet().iterator();
        boolean sLow = false;
        boolean sPreview = false;
        boolean sWarm = false;
        boolean sLowest = false;
        // Keys are matched ignoring case. Removal goes through the iterator, so the map can change
        // during the loop without a ConcurrentModificationException, and keys that differ only in
        // case are each removed.
        while (iterator.hasNext()) {
            String key = iterator.next();
            if ("X-Hompla-Start-Low".equalsIgnoreCase(key)) {
                iterator.remove();
                sLow = true;
            } else if ("X-Hompla-Preview".equalsIgnoreCase(key)) {
                iterator.remove();
                sPreview = true;
            } else if ("X-Hompla-Warm".equalsIgnoreCase(key)) {
                iterator.remove();
                sWarm = true;
            } else if ("X-Hompla-Lowest".equalsIgnoreCase(key)) {
                iterator.remove();
                sLowest = true;
            }
        }
        this.startLow = sLow;
        this.preview = sPreview;
        this.warm = sWarm;
        this.lowest = sLowest;
    }

    @Override
    public final MediaItem toMediaItem() {
        List streamKeys = Collections.EMPTY_LIST;
        // The stored uri is cast to String, so a non-String value fails here with a
        // ClassCastException.
        Uri uri = Uri.parse((String) this.uri);
        // Maps the format code to a content kind: SS 1, DASH 2, HLS 3, anything else 0. The kind
        // then picks the MIME type, and 0 leaves the MIME type null.
        int contentTypeFromStreamType = this.streamType == StreamingFormat.SS.code ? 1 : this.streamType == StreamingFormat.DASH.code ? 2 : this.streamType == StreamingFormat.HLS.code ? 3 : 0;
        String baseMime = contentTypeFromStreamType != 1 ? contentTypeFromStreamType != 2 ? contentTypeFromStreamType != 3 ? null : "application/x-mpegURL" : "application/dash+xml" : "application/vnd.ms-sstr+xml";
        if (baseMime == null) {
            baseMime = null;
        }
        return new MediaItem.Builder().setUri(uri).setMimeType(baseMime).setStreamKeys(streamKeys).build();
    }

    @Override
    public final MediaSource.Factory createMediaSourceFactory(Context context) {
        // Connect and read timeouts are 20 s each, and redirects between http and https are
        // followed.
        DefaultHttpDataSource.Factory baseDataSourceFactory = new DefaultHttpDataSource.Factory();
        baseDataSourceFactory.setUserAgent(this.userAgent);
        baseDataSourceFactory.setAllowCrossProtocolRedirects(true);
        baseDataSourceFactory.setConnectTimeoutMs(20000);
        baseDataSourceFactory.setReadTimeoutMs(20000);
        HashMap<String, String> headers = this.requestHeaders;
        // An empty map skips setDefaultRequestProperties, leaving the factory without extra
        // request properties.
        if (!headers.isEmpty()) {
            baseDataSourceFactory.setDefaultRequestProperties(headers);
        }
        // DefaultDataSource sends non-HTTP URIs such as files or assets to local sources, and HTTP
        // ones to the factory above.
        DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(context, baseDataSourceFactory);
        // Raises the minimum number of retries for a failed load to 8.
        DefaultLoadErrorHandlingPolicy loadErrorPolicy = new DefaultLoadErrorHandlingPolicy(8);
        return new HlsMediaSourceFactoryWrapper(context, dataSourceFactory, loadErrorPolicy);
    }

    @Override
    public final boolean isLowest() {
        return this.lowest;
    }

    @Override
    public final boolean isPreview() {
        return this.preview;
    }

    @Override
    public final boolean isWarm() {
        return this.warm;
    }

    @Override
    public final boolean shouldStartLow() {
        // Any one of the three flags is enough. The trusted-source check runs only when all three
        // are false, and it builds a fresh MediaItem on each call.
        return this.startLow || this.preview || this.lowest || MediaUtils.isTrustedSource(toMediaItem());
    }
}
