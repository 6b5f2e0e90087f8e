package app.device;

import analytics.PlayerTag;

import app.launcher.channel.ChannelHandler;
import app.playback.ClimbController;
import app.playback.ConstrainedTrackSelectionFactory;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import androidx.media3.exoplayer.dash.DashMediaSource$Factory;

import asserts.StateAsserts;

import collections.BlankMap;

import dash.DashSource;

import drm.ClearKeyCallback;
import drm.SelectionFactoryWrapper;

import drmsession.KeySessionManager;

import http.HttpSourceFactory;

import immutable.ArraySeq;
import immutable.ImmutableSeq;
import immutable.ImmutableSeqs;

import io.flutter.plugin.platform.PlatformView;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import live.LiveOptions;

import media.ClipSettings;
import media.DrmSchemes;
import media.ItemMetadata;
import media.LiveSettings;
import media.MediaEntry;
import media.PlaybackConfig;
import media.RequestInfo;

import messaging.Call;
import messaging.CallHandler;
import messaging.CallResult;
import messaging.Channel;
import messaging.Messenger;

import options.ClipOptions;

import player.BufferPolicy;
import player.PlayerEngine;
import player.PlayerEngineBuilder;

import reply.ReplySink;

import selection.TrackChooser;

import strings.StringConcat;

import text.Charsets;

import upstream.BufferAllocator;
import upstream.RetryPolicy;

import util.Logger;

/**
 * Plays one DASH stream, optionally protected with ClearKey, into its own TextureView. It answers
 * play, pause and togglePlayPause on a channel for this view.
 */
public final class DrmPlayerPlatformView implements PlatformView, CallHandler {
    public final TextureView textureView;
    public final Channel channel;
    public PlayerEngine player;

    public DrmPlayerPlatformView(Context context, Messenger messenger, int id, Map params) {
        this.textureView = new TextureView(context);
        // The channel name includes the view id, so each view gets its own channel.
        channel = new Channel(messenger, StringConcat.concat(id, "calranex/drm_player_"));
        // The handler is live before the player exists. Until the player is assigned below, calls
        // find it null and are still acknowledged with success.
        channel.setHandler(this);
        Object urlValue = params.get("url");
        String mediaUrl = urlValue instanceof String ? (String) urlValue : null;
        if (mediaUrl == null) mediaUrl = "";
        Object clearKeyValue = params.get("clearKey");
        String clearKey = clearKeyValue instanceof String ? (String) clearKeyValue : null;
        Object headersValue = params.get("headers");
        Map headers = headersValue instanceof Map ? (Map) headersValue : null;
        // Falls back to an empty map so the isEmpty() check below needs no null guard.
        if (headers == null) headers = BlankMap.INSTANCE;
        HashMap targetBufferBytes = new HashMap();
        // 144179200 bytes is 137.5 MiB (137.5 × 1048576).
        targetBufferBytes.put(PlayerTag.UNSET.name, 144179200);
        // Buffer durations are in milliseconds.
        StateAsserts.checkState(!false);
        // These checks must stay in step with the literals passed to BufferPolicy below: 2500 and
        // 7500 ≤ minBuffer 60000 ≤ maxBuffer 180000. The back buffer of 30000 must be ≥ 0.
        BufferPolicy.requireAtLeast("bufferForPlaybackMs", 2500, "0", 0);
        BufferPolicy.requireAtLeast("bufferForPlaybackAfterRebufferMs", 7500, "0", 0);
        BufferPolicy.requireAtLeast("minBufferMs", 60000, "bufferForPlaybackMs", 2500);
        BufferPolicy.requireAtLeast("minBufferMs", 60000, "bufferForPlaybackAfterRebufferMs", 7500);
        BufferPolicy.requireAtLeast("maxBufferMs", 180000, "minBufferMs", 60000);
        StateAsserts.checkState(!false);
        BufferPolicy.requireAtLeast("backBufferDurationMs", 30000, "0", 0);
        StateAsserts.checkState(!false);
        StateAsserts.checkState(!false);
        // Each duration is passed twice as an equal pair, with the same values the checks above
        // validate.
        BufferPolicy bufferPolicy = new BufferPolicy(new BufferAllocator(), 60000, 60000, 180000, 180000, 2500, 2500,
                7500, 7500, -1, true, true, 30000, true, targetBufferBytes);
        RetryPolicy retryPolicy = new RetryPolicy(12);
        ClimbController climbController = new ClimbController();
        PlayerEngineBuilder builder = new PlayerEngineBuilder(context);
        builder.setBufferPolicy(bufferPolicy);
        ConstrainedTrackSelectionFactory selectionFactory = new ConstrainedTrackSelectionFactory(climbController, 0.7F);
        builder.setTrackSelector(new TrackChooser(context, new SelectionFactoryWrapper(4, selectionFactory)));
        PlayerEngine exoPlayer = builder.build();
        // The controller both listens to player events and feeds the track selection factory, so
        // it must be registered here.
        exoPlayer.addListener(climbController);
        exoPlayer.verifyThread();
        // The old surface callbacks are removed before this view's listener is installed, so only
        // one surface source stays attached.
        exoPlayer.removeSurfaceCallbacks();
        exoPlayer.textureView = textureView;
        if (textureView.getSurfaceTextureListener() != null) {
            Logger.warn("ExoPlayerImpl", "Replacing existing SurfaceTextureListener.");
        }
        textureView.setSurfaceTextureListener(exoPlayer.surfaceListener);
        // If the texture already exists, it is wrapped in a Surface now, because the listener only
        // hears about later availability. Otherwise the player runs with no surface and a 0×0 size
        // until one arrives.
        SurfaceTexture surfaceTexture = textureView.isAvailable() ? textureView.getSurfaceTexture() : null;
        if (surfaceTexture == null) {
            exoPlayer.setVideoSurface(null);
            exoPlayer.onSurfaceSizeChanged(0, 0);
        } else {
            Surface surface = new Surface(surfaceTexture);
            exoPlayer.setVideoSurface(surface);
            exoPlayer.ownedSurface = surface;
            exoPlayer.onSurfaceSizeChanged(textureView.getWidth(), textureView.getHeight());
        }
        HttpSourceFactory httpFactory = new HttpSourceFactory(1);
        // Redirects may switch between http and https. Connect and read timeouts are 20 s each.
        httpFactory.allowCrossProtocolRedirects = true;
        httpFactory.connectTimeoutMs = 20000;
        httpFactory.readTimeoutMs = 20000;
        // Request headers are set only when some were supplied.
        if (!headers.isEmpty()) {
            httpFactory.setRequestHeaders(headers);
        }
        DashMediaSource$Factory mediaSourceFactory = new DashMediaSource$Factory(httpFactory);
        mediaSourceFactory.e = retryPolicy;
        // A DRM session manager is attached only for a non-empty clearKey. Otherwise the stream is
        // played without one. The key string is passed on as its UTF-8 bytes.
        if (clearKey != null && clearKey.length() != 0) {
            byte[] keyBytes = clearKey.getBytes(Charsets.UTF8);
            ClearKeyCallback drmCallback = new ClearKeyCallback(keyBytes);
            HashMap drmHeaders = new HashMap();
            int[] mode = new int[0];
            RetryPolicy drmRetryPolicy = new RetryPolicy(-1);
            KeySessionManager drmManager = new KeySessionManager(DrmSchemes.CLEAR_KEY, drmCallback, drmHeaders, mode, true, drmRetryPolicy);
            mediaSourceFactory.c = new ChannelHandler(7, drmManager);
        }
        ClipOptions clipOptions = new ClipOptions();
        ImmutableSeq emptySeq = ImmutableSeqs.EMPTY;
        ArraySeq emptyArraySeq = ArraySeq.EMPTY;
        List list = Collections.EMPTY_LIST;
        ArraySeq configEntries = ArraySeq.EMPTY;
        LiveOptions liveOptions = new LiveOptions();
        RequestInfo requestInfo = RequestInfo.EMPTY;
        PlaybackConfig mediaItemConfig = null;
        Uri uri = Uri.parse(mediaUrl);
        if (uri != null) {
            // -9223372036854775807L marks an unset time.
            mediaItemConfig = new PlaybackConfig(uri, null, null, list, configEntries, -9223372036854775807L);
        }
        DashSource mediaSource = mediaSourceFactory.e(new MediaEntry("", new ClipSettings(clipOptions), mediaItemConfig, new LiveSettings(liveOptions), ItemMetadata.EMPTY, requestInfo));
        exoPlayer.verifyThread();
        List mediaSources = Collections.singletonList(mediaSource);
        exoPlayer.verifyThread();
        // Order matters here. Sources are set first, then play-when-ready so playback starts as
        // soon as it is ready. The listener is added before prepare() so it sees the first state
        // changes.
        exoPlayer.setMediaSources(mediaSources);
        exoPlayer.verifyThread();
        exoPlayer.setPlayWhenReady(1, true);
        PlayerEventListener listener = new PlayerEventListener(this);
        exoPlayer.listeners.add(listener);
        exoPlayer.prepare();
        // The field is assigned only once the player is fully set up.
        this.player = exoPlayer;
    }

    @Override
    public final void dispose() {
        // The channel is detached before release so no call reaches a released player. The field
        // is nulled so any later call is a no-op.
        channel.setHandler(null);
        PlayerEngine current = this.player;
        if (current != null) current.release();
        this.player = null;
    }

    @Override
    public final View getView() {
        return this.textureView;
    }

    /**
     * The hash code picks a branch and equals() confirms it. A null method, an unknown method, or
     * a hash collision that fails equals() falls through to notImplemented. Every known method
     * replies success, even when there is no player.
     */
    @Override
    public final void onMethodCall(Call call, CallResult result) {
        String str = call.method;
        if (str != null) {
            int hashCode = str.hashCode();
            if (hashCode == -303403474) {
                if (str.equals("togglePlayPause")) {
                    PlayerEngine current = this.player;
                    if (current != null) {
                        // The toggle decides from isPlaying(), not from the requested play state.
                        if (current.isPlaying()) {
                            current.verifyThread();
                            current.setPlayWhenReady(1, false);
                        } else {
                            current.verifyThread();
                            current.setPlayWhenReady(1, true);
                        }
                    }
                    ((ReplySink) result).success(null);
                    return;
                }
            } else if (hashCode == 3443508) {
                if (str.equals("play")) {
                    PlayerEngine current = player;
                    if (current != null) {
                        current.verifyThread();
                        current.setPlayWhenReady(1, true);
                    }
                    ((ReplySink) result).success(null);
                    return;
                }
            } else if (hashCode == 106440182 && str.equals("pause")) {
                PlayerEngine current = player;
                if (current != null) {
                    current.verifyThread();
                    current.setPlayWhenReady(1, false);
                }
                ((ReplySink) result).success(null);
                return;
            }
        }
        ((ReplySink) result).notImplemented();
    }
}
