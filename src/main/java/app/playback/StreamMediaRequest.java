package app.playback;

import H2.Y_2;

import android.content.Context;
import android.net.Uri;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import r0.X_2;

/**
 * Streaming source whose behaviour flags come from custom request headers, not from the URL.
 */
public final class StreamMediaRequest extends PlaybackSource {
    public final int streamType;
    public final HashMap requestHeaders;
    public final String userAgent;
    public final boolean startLow;
    public final boolean preview;
    public final boolean warm;
    public final boolean lowest;

    public StreamMediaRequest(String url, int streamType, HashMap<String, String> extraHeaders, String userAgent) {
        super(url);
        this.streamType = streamType;
        // The caller's map is stored as is and modified below, so the caller sees the flag headers
        // removed.
        this.requestHeaders = extraHeaders;
        this.userAgent = userAgent;
        // Flag headers are consumed here and not sent with the requests.
        Iterator<String> iterator = extraHeaders.keySet().iterator();
        boolean sLow = false;
        boolean sPreview = false;
        boolean sWarm = false;
        boolean sLowest = false;
        // Names are matched case-insensitively; a header's presence sets its flag regardless of
        // value. Removal goes through the iterator to avoid ConcurrentModificationException.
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
    public final r0.w_2 toMediaItem() {
        W0.u_2 builder = new W0.u_2();
        new X_2();
        List emptyBMBloomFilter = Collections.EMPTY_LIST;
        Y_2 emptyBloomFilter = Y_2.u;
        C0.t_2 builder2 = new C0.t_2();
        r0.z_2 LIVE_CONFIGURATION = r0.z_2.B;
        r0.u_2 controls = r0.u_2.a;
        Uri uri = Uri.parse((String) source);
        int contentTypeFromStreamType = x.e_2.d(this.streamType);
        // Stream types mapping to 1, 2 and 3 get SmoothStreaming, DASH and HLS MIME types;
        // anything else leaves the type null.
        String baseMime = contentTypeFromStreamType != 1 ? contentTypeFromStreamType != 2 ? contentTypeFromStreamType != 3 ? null : "application/x-mpegURL" : "application/dash+xml" : "application/vnd.ms-sstr+xml";
        if (baseMime == null) {
            baseMime = null;
        }
        r0.t_2 subtitle = uri != null ? new r0.t_2(uri, baseMime, null, emptyBMBloomFilter, emptyBloomFilter, -9223372036854775807L) : null;
        return new r0.w_2("", new r0.r_2(builder), subtitle, new r0.s_2(builder2), LIVE_CONFIGURATION, controls);
    }

    @Override
    public final O0.B_2 createMediaSourceFactory(Context context) {
        r1.e_2 baseDataSourceFactory = new r1.e_2(1);
        baseDataSourceFactory.u = this.userAgent;
        baseDataSourceFactory.s = true;
        baseDataSourceFactory.q = 20000;
        baseDataSourceFactory.r = 20000;
        HashMap<String, String> headers = this.requestHeaders;
        // Once the flag headers are removed the map may be empty, and then no headers are set.
        if (!headers.isEmpty()) {
            baseDataSourceFactory.d(headers);
        }
        u2.l dataSourceFactory = new u2.l(context, baseDataSourceFactory);
        S0.i_2 loadErrorPolicy = new S0.i_2(8);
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
        // Short-circuits, so the media item is built and the source checked only when no flag is
        // set.
        return this.startLow || this.preview || this.lowest || MediaUtils.isTrustedSource(toMediaItem());
    }
}
