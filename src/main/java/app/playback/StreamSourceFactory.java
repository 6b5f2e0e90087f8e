package app.playback;

import H2.Y_2;

import android.content.Context;
import android.net.Uri;

import androidx.media3.exoplayer.rtsp.RtspMediaSource;

import java.util.Collections;
import java.util.List;

import r0.X_2;

/** Media item for a URI and the media source factory for its kind: 0 uses the context factory, any other RTSP. */
public final class StreamSourceFactory extends SourceDescriptor {

    public final int kind;

    public StreamSourceFactory(String url, int kind) {
        super(url);
        this.kind = kind;
    }

    /**
     * Both kinds build the same media item; kind changes only the factory in mediaSourceFactory.
     * The uri field is cast to String, so any other type throws.
     */
    @Override
    public final r0.w_2 mediaItem() {
        switch (kind) {
            case 0:
                {
                    W0.u_2 clipping = new W0.u_2();
                    new X_2();
                    List streamKeys = Collections.EMPTY_LIST;
                    Y_2 subtitles = Y_2.u;
                    C0.t_2 live = new C0.t_2();
                    r0.u_2 requestMetadata = r0.u_2.a;
                    Uri uri = Uri.parse((String) this.uri);
                    r0.t_2 localConfiguration = uri != null
                            ? new r0.t_2(uri, null, null, streamKeys, subtitles, -9223372036854775807L)
                            : null;
                    return new r0.w_2("", new r0.r_2(clipping), localConfiguration, new r0.s_2(live), r0.z_2.B, requestMetadata);
                }
            default:
                {
                    W0.u_2 clipping = new W0.u_2();
                    new X_2();
                    List streamKeys = Collections.EMPTY_LIST;
                    Y_2 subtitles = Y_2.u;
                    C0.t_2 live = new C0.t_2();
                    r0.u_2 requestMetadata = r0.u_2.a;
                    Uri uri = Uri.parse((String) this.uri);
                    r0.t_2 localConfiguration = uri != null
                            ? new r0.t_2(uri, null, null, streamKeys, subtitles, -9223372036854775807L)
                            : null;
                    return new r0.w_2("", new r0.r_2(clipping), localConfiguration, new r0.s_2(live), r0.z_2.B, requestMetadata);
                }
        }
    }

    /**
     * kind 0 gets the context-based factory. Every other value, including negative ones, gets
     * RtspMediaSource.Factory.
     */
    @Override
    public final O0.B_2 mediaSourceFactory(Context context) {
        switch (kind) {
            case 0:
                return new O0.q_2(context);
            default:
                return new RtspMediaSource.Factory();
        }
    }
}
