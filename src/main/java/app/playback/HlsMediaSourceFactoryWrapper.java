/*
 * Routes each media item to one of two factories that share the same data source and load error
 * policy: an HLS factory with a custom playlist parser, or the default factory. Setter calls go to
 * both factories so they stay configured alike. Supported types come from the default factory
 * alone.
 */
package app.playback;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.hls.playlist.DefaultHlsPlaylistTracker;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

/**
 * HLS items accepted by MediaUtils.isTrustedSource go to a dedicated HLS factory with a custom
 * playlist parser. All other items go to the default factory.
 */
public final class HlsMediaSourceFactoryWrapper implements MediaSource.Factory {

    public final DefaultMediaSourceFactory defaultFactory;
    public final HlsMediaSource.Factory hlsFactory;

    public HlsMediaSourceFactoryWrapper(
            final Context context,
            final DataSource.Factory dataSourceFactory,
            final LoadErrorHandlingPolicy loadErrorPolicy
    ) {
        // The default factory is built from the context, while the HLS factory below is built
        // straight from the data source factory.
        final var defaultFactory = new DefaultMediaSourceFactory(context);
        defaultFactory.setDataSourceFactory(dataSourceFactory);
        defaultFactory.setLoadErrorHandlingPolicy(loadErrorPolicy);
        this.defaultFactory = defaultFactory;

        final var hlsFactory = new HlsMediaSource.Factory(dataSourceFactory);
        // The custom parser applies only to items sent to this factory; items on the default path,
        // HLS or not, keep the default parsing.
        hlsFactory.setPlaylistParserFactory(new HlsMasterPlaylistParserWithISA());
        hlsFactory.setLoadErrorHandlingPolicy(loadErrorPolicy);
        hlsFactory.setPlaylistTrackerFactory(DefaultHlsPlaylistTracker.FACTORY);
        // Chunkless preparation lets the source prepare from playlist data where it can, rather
        // than loading media segments first.
        hlsFactory.setAllowChunklessPreparation(true);
        this.hlsFactory = hlsFactory;
    }

    @NonNull
    @Override
    public MediaSource.Factory setDrmSessionManagerProvider(@NonNull final DrmSessionManagerProvider drmSessionManagerProvider) {
        this.defaultFactory.setDrmSessionManagerProvider(drmSessionManagerProvider);
        this.hlsFactory.setDrmSessionManagerProvider(drmSessionManagerProvider);
        // Returns this wrapper rather than either inner factory, so chained calls keep configuring
        // both factories.
        return this;
    }

    @NonNull
    @Override
    public MediaSource.Factory setLoadErrorHandlingPolicy(@NonNull final LoadErrorHandlingPolicy loadErrorPolicy) {
        this.defaultFactory.setLoadErrorHandlingPolicy(loadErrorPolicy);
        this.hlsFactory.setLoadErrorHandlingPolicy(loadErrorPolicy);
        return this;
    }

    @NonNull
    @Override
    public int[] getSupportedTypes() {
        // Only the default factory's types are reported; the HLS factory is reached only through
        // createMediaSource.
        return this.defaultFactory.getSupportedTypes();
    }

    @NonNull
    @Override
    public MediaSource createMediaSource(@NonNull final MediaItem mediaItem) {
        final var configuration = mediaItem.localConfiguration;
        // An item counts as HLS when its uri and mime type infer CONTENT_TYPE_HLS, as a uri ending
        // in .m3u8 does. An item with no local configuration is never HLS and goes to the default
        // factory.
        final boolean isHls = configuration != null && Util.inferContentTypeForUriAndMimeType(configuration.uri, configuration.mimeType) == C.CONTENT_TYPE_HLS;
        if (isHls && MediaUtils.isTrustedSource(mediaItem))
            return hlsFactory.createMediaSource(mediaItem);

        return this.defaultFactory.createMediaSource(mediaItem);
    }
}
