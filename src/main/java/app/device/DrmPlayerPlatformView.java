/*
 * Embeds a DASH video player in a Flutter platform view that draws into a TextureView and takes
 * commands on its own method channel. The constructor reads url, clearKey and headers from the
 * creation params. It builds the player with a large, time-first buffer policy and a track
 * selector driven by a ClimbController, adds ClearKey DRM only when a key string is supplied, and
 * starts playback at once. onMethodCall handles play, pause and togglePlayPause. dispose detaches
 * the channel and releases the player.
 */
package app.device;

import app.launcher.channel.ChannelHandler;
import app.playback.ClimbController;
import app.playback.ConstrainedTrackSelectionFactory;

import android.content.Context;
import android.net.Uri;
import android.view.TextureView;
import android.view.View;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.PlayerId;
import androidx.media3.exoplayer.dash.DashMediaSource;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager;
import androidx.media3.exoplayer.drm.FrameworkMediaDrm;
import androidx.media3.exoplayer.drm.LocalMediaDrmCallback;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.upstream.DefaultAllocator;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;

import bridge.Messenger;

import channel.Channel;

import kotlin.collections.MapsKt;

import io.flutter.plugin.platform.PlatformView;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import messaging.Call;
import messaging.CallHandler;
import messaging.CallResult;

import reply.ReplySink;

import text.Charsets;

public final class DrmPlayerPlatformView implements PlatformView, CallHandler {
    public final TextureView textureView;
    public final Channel channel;
    public ExoPlayer player;

    public DrmPlayerPlatformView(Context context, Messenger messenger, int id, Map params) {
        this.textureView = new TextureView(context);
        // The channel name embeds the platform-view id, so each player instance gets its own
        // channel; calls on it reach onMethodCall until dispose clears the handler.
        channel = new Channel(messenger, "calranex/drm_player_" + id);
        channel.setHandler(this);
        // Each creation param is used only if it has the expected type: a missing or mistyped url
        // becomes an empty string, a mistyped headers value becomes an empty map, and a mistyped
        // clearKey stays null, which leaves DRM off below.
        Object urlValue = params.get("url");
        String mediaUrl = urlValue instanceof String ? (String) urlValue : null;
        if (mediaUrl == null) mediaUrl = "";
        Object clearKeyValue = params.get("clearKey");
        String clearKey = clearKeyValue instanceof String ? (String) clearKeyValue : null;
        Object headersValue = params.get("headers");
        Map headers = headersValue instanceof Map ? (Map) headersValue : null;
        if (headers == null) headers = MapsKt.emptyMap();
        // 144179200 bytes is 137.5 MiB (137.5 × 1048576).
        // Buffer durations are in milliseconds.
        DefaultLoadControl bufferPolicy = new DefaultLoadControl.Builder()
                .setAllocator(new DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE))
                .setBufferDurationsMs(60000, 180000, 2500, 7500)
                .setTargetBufferBytes(-1)
                .setPrioritizeTimeOverSizeThresholds(true)
                .setBackBuffer(30000, true)
                .setPlayerTargetBufferBytes(PlayerId.UNSET.name, 144179200)
                .build();
        // The DASH source created below retries failed manifest and segment loads at least 12
        // times before reporting an error.
        DefaultLoadErrorHandlingPolicy retryPolicy = new DefaultLoadErrorHandlingPolicy(12);
        // The same ClimbController instance is passed to the selection factory and registered as
        // an analytics listener, so what it learns from playback events is what the track selector
        // sees; 0.7F is passed through as given.
        ClimbController climbController = new ClimbController();
        ExoPlayer.Builder builder = new ExoPlayer.Builder(context);
        builder.setLoadControl(bufferPolicy);
        ConstrainedTrackSelectionFactory selectionFactory = new ConstrainedTrackSelectionFactory(climbController, 0.7F);
        builder.setTrackSelector(new DefaultTrackSelector(context, selectionFactory));
        ExoPlayer exoPlayer = builder.build();
        exoPlayer.addAnalyticsListener(climbController);
        // The player draws into this view's texture, now or once it becomes available.
        exoPlayer.setVideoTextureView(textureView);
        // Redirects that switch between http and https are followed, and connect and read each
        // time out after 20 seconds.
        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory();
        httpFactory.setAllowCrossProtocolRedirects(true);
        httpFactory.setConnectTimeoutMs(20000);
        httpFactory.setReadTimeoutMs(20000);
        // Caller headers become default request properties for every request made through this
        // factory, so they go out with the manifest and segment fetches alike; an empty map leaves
        // the defaults untouched.
        if (!headers.isEmpty()) {
            httpFactory.setDefaultRequestProperties(headers);
        }
        DashMediaSource.Factory mediaSourceFactory = new DashMediaSource.Factory(httpFactory);
        mediaSourceFactory.setLoadErrorHandlingPolicy(retryPolicy);
        // DRM is configured only for a non-empty clearKey; otherwise no session manager provider
        // is set and the factory keeps its default.
        if (clearKey != null && clearKey.length() != 0) {
            // LocalMediaDrmCallback answers every key request with these fixed bytes, so the UTF-8
            // clearKey string is the whole key response and no license server is contacted.
            byte[] keyBytes = clearKey.getBytes(Charsets.UTF8);
            LocalMediaDrmCallback drmCallback = new LocalMediaDrmCallback(keyBytes);
            HashMap drmHeaders = new HashMap();
            // An empty track-type array means clear content never opens a DRM session, and
            // multi-session lets several key sessions stay open. A retry count of -1 leaves the
            // library's default DRM retry behaviour.
            int[] mode = new int[0];
            DefaultLoadErrorHandlingPolicy drmRetryPolicy = new DefaultLoadErrorHandlingPolicy(-1);
            DefaultDrmSessionManager drmManager = new DefaultDrmSessionManager.Builder()
                    .setUuidAndExoMediaDrmProvider(C.CLEARKEY_UUID, FrameworkMediaDrm.DEFAULT_PROVIDER)
                    .setKeyRequestParameters(drmHeaders).setUseDrmSessionsForClearContent(mode).setMultiSession(true)
                    .setLoadErrorHandlingPolicy(drmRetryPolicy).build(drmCallback);
            // The manager reaches the factory through a ChannelHandler used as its session-manager
            // provider.
            mediaSourceFactory.setDrmSessionManagerProvider(new ChannelHandler(7, drmManager));
        }
        Uri uri = Uri.parse(mediaUrl);
        MediaSource mediaSource = mediaSourceFactory.createMediaSource(MediaItem.fromUri(uri));
        List mediaSources = Collections.singletonList(mediaSource);
        exoPlayer.setMediaSources(mediaSources);
        // Setting playWhenReady before prepare lets playback start on its own once 2.5 s is
        // buffered, without a play call from the channel.
        exoPlayer.setPlayWhenReady(true);
        // The listener is attached before prepare so that it observes the state changes preparing
        // causes.
        PlayerEventListener listener = new PlayerEventListener(this);
        exoPlayer.addListener(listener);
        exoPlayer.prepare();
        this.player = exoPlayer;
    }

    @Override
    public final void dispose() {
        // The handler is cleared before the release, so no command can arrive while the player is
        // being torn down. Nulling the field makes the method-call branches skip the player.
        channel.setHandler(null);
        ExoPlayer current = this.player;
        if (current != null) current.release();
        this.player = null;
    }

    @Override
    public final View getView() {
        return this.textureView;
    }

    @Override
    public final void onMethodCall(Call call, CallResult result) {
        // A null method name, or any name other than the three handled below, replies
        // notImplemented. Each hash comparison only narrows the candidates, and equals confirms
        // the name.
        String str = call.method;
        if (str != null) {
            int hashCode = str.hashCode();
            if (hashCode == -303403474) {
                if (str.equals("togglePlayPause")) {
                    // isPlaying is false while buffering even when playWhenReady is already true.
                    // A toggle during buffering therefore sets true again and does not pause.
                    // Every handled command replies success(null), even when there is no player.
                    ExoPlayer current = this.player;
                    if (current != null) {
                        if (current.isPlaying()) {
                            current.setPlayWhenReady(false);
                        } else {
                            current.setPlayWhenReady(true);
                        }
                    }
                    ((ReplySink) result).success(null);
                    return;
                }
            } else if (hashCode == 3443508) {
                if (str.equals("play")) {
                    ExoPlayer current = player;
                    if (current != null) {
                        current.setPlayWhenReady(true);
                    }
                    ((ReplySink) result).success(null);
                    return;
                }
            } else if (hashCode == 106440182 && str.equals("pause")) {
                ExoPlayer current = player;
                if (current != null) {
                    current.setPlayWhenReady(false);
                }
                ((ReplySink) result).success(null);
                return;
            }
        }
        ((ReplySink) result).notImplemented();
    }
}
