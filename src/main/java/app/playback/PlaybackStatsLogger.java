/*
 * Logs playback diagnostics under one tag from player analytics callbacks: seeks, rebuffer time,
 * manifest and media segment loads with throughput, load errors, video quality switches, sampled
 * bandwidth estimates and dropped frames. The seek and state callbacks share bufferingStartMs and
 * lastSeekMs to tell a wait after a seek from a stall. readyLogged keeps buffering before the
 * first READY from being timed. describeFormat turns a track format into a short height@bitrate
 * label for the load and format lines.
 */
package app.playback;

import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.util.Locale;

import androidx.annotation.NonNull;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;

public final class PlaybackStatsLogger implements AnalyticsListener {

    private static final String TAG = "EXAMPLE-PLAY";

    public final ExoPlayer player;
    /**
     * -1 means no rebuffer is being timed; otherwise this holds the elapsedRealtime at which
     * BUFFERING began after the first READY.
     */
    public long bufferingStartMs = -1;
    /**
     * Stays -1 until the first seek; with -1 the seek-wait test fails for any real start time, so
     * buffering is logged as a stall.
     */
    public long lastSeekMs = -1;
    /**
     * Buffered duration ahead of playback, in ms, taken when the current buffering began.
     */
    public long aheadAtStartMs;
    public boolean readyLogged;
    public int stallCount;
    /**
     * Counts every estimate callback; only every tenth one is logged.
     */
    public int bandwidthSamples;

    public PlaybackStatsLogger(final ExoPlayer player) {
        this.player = player;
    }

    @Override
    public void onPositionDiscontinuity(
            @NonNull final EventTime eventTime,
            @NonNull final Player.PositionInfo oldPosition,
            @NonNull final Player.PositionInfo newPosition,
            final int reason
    ) {
        if (reason != Player.DISCONTINUITY_REASON_SEEK) return;
        lastSeekMs = SystemClock.elapsedRealtime();
        Log.i(TAG, "seek " + oldPosition.positionMs / 1000 + "s -> " + newPosition.positionMs / 1000 + "s");
    }

    @Override
    public void onPlaybackStateChanged(
            @NonNull final EventTime eventTime,
            final int state
    ) {
        final long now = SystemClock.elapsedRealtime();
        // Only the first BUFFERING after a READY starts a timer; buffering before the first READY
        // is initial loading, and a repeated BUFFERING while timing keeps the original start.
        if (state == Player.STATE_BUFFERING && readyLogged && bufferingStartMs < 0) {
            bufferingStartMs = now;
            aheadAtStartMs = player.getTotalBufferedDuration();
            return;
        }

        if (state == Player.STATE_READY) {
            // For example, with buffering from 5,600 ms, a seek at 5,000 ms gives 5,000 >= 4,600,
            // a seek wait, while a seek at 3,000 ms gives 3,000 < 4,600, a stall.
            if (bufferingStartMs >= 0) {
                // Buffering that began within a second after a seek is a seek wait, otherwise a stall.
                if (lastSeekMs >= bufferingStartMs - 1000) {
                    Log.i(TAG, String.format(Locale.US,
                            "seek wait %dms at=%.0fs ahead_now=%.1fs",
                            now - bufferingStartMs,
                            player.getCurrentPosition() / 1000.0,
                            player.getTotalBufferedDuration() / 1000.0));
                } else {
                    // stallCount is pre-incremented, so the first stall logs as #1.
                    Log.w(TAG, String.format(Locale.US,
                            "stall #%d %dms at=%.0fs ahead_at_start=%.1fs ahead_now=%.1fs",
                            ++stallCount,
                            now - bufferingStartMs,
                            player.getCurrentPosition() / 1000.0,
                            aheadAtStartMs / 1000.0,
                            player.getTotalBufferedDuration() / 1000.0));
                }
                bufferingStartMs = -1;
            }
            if (!readyLogged) {
                readyLogged = true;
                Log.i(TAG, "ready ahead="
                        + player.getTotalBufferedDuration() + "ms");
            }
            return;
        }

        if (state == Player.STATE_ENDED || state == Player.STATE_IDLE) {
            // Ending or going idle drops any timer in progress without logging it, so the next
            // READY does not report that rebuffer.
            bufferingStartMs = -1;
        }
    }

    @Override
    public void onLoadCompleted(
            @NonNull final EventTime eventTime,
            @NonNull final LoadEventInfo loadEventInfo,
            @NonNull final MediaLoadData mediaLoadData
    ) {
        // Only the last path segment of the uri is logged, or an empty string when there is none.
        if (mediaLoadData.dataType == C.DATA_TYPE_MANIFEST) {
            Log.i(TAG, "manifest " + (loadEventInfo.uri == null || loadEventInfo.uri.getLastPathSegment() == null
                    ? "" : loadEventInfo.uri.getLastPathSegment()) + " "
                    + loadEventInfo.loadDurationMs + "ms");
            return;
        }
        if (mediaLoadData.dataType != C.DATA_TYPE_MEDIA) return;

        // Clamped to 1 ms so an instant load cannot divide by zero. Throughput is bits over ms
        // over 1000: 1,000,000 bytes in 800 ms gives 8,000,000 / 800 / 1000 = 10.0 Mbps.
        final long durationMs = Math.max(1, loadEventInfo.loadDurationMs);
        final double mbps = loadEventInfo.bytesLoaded * 8.0 / durationMs / 1000.0;
        final long startMs = mediaLoadData.mediaStartTimeMs;
        final long endMs = mediaLoadData.mediaEndTimeMs;
        final double mediaSec = endMs > startMs ? (endMs - startMs) / 1000.0 : 0;
        Log.i(TAG, String.format(Locale.US,
                "seg %s t=%.0fs %dKB %dms %.1fMbps media=%.1fs ahead=%.1fs %s",
                describeFormat(mediaLoadData.trackFormat),
                startMs / 1000.0,
                loadEventInfo.bytesLoaded / 1024,
                durationMs,
                mbps,
                mediaSec,
                player.getTotalBufferedDuration() / 1000.0,
                loadEventInfo.uri == null || loadEventInfo.uri.getLastPathSegment() == null
                        ? "" : loadEventInfo.uri.getLastPathSegment()));
    }

    @Override
    public void onLoadError(
            @NonNull final EventTime eventTime,
            @NonNull final LoadEventInfo loadEventInfo,
            @NonNull final MediaLoadData mediaLoadData,
            @NonNull final IOException error,
            final boolean wasCanceled
    ) {
        Log.w(TAG, "err " + describeFormat(mediaLoadData.trackFormat)
                + " after " + loadEventInfo.loadDurationMs + "ms"
                + " canceled=" + wasCanceled + " "
                + error.getClass().getSimpleName() + ": " + error.getMessage() + " "
                + (loadEventInfo.uri == null || loadEventInfo.uri.getLastPathSegment() == null
                ? "" : loadEventInfo.uri.getLastPathSegment()));
    }

    @Override
    public void onDownstreamFormatChanged(
            @NonNull final EventTime eventTime,
            @NonNull final MediaLoadData mediaLoadData
    ) {
        // Only video and default-type format changes are logged as quality switches; audio and
        // text changes are skipped.
        if (mediaLoadData.trackType != C.TRACK_TYPE_VIDEO
                && mediaLoadData.trackType != C.TRACK_TYPE_DEFAULT) return;
        Log.i(TAG, "rung " + describeFormat(mediaLoadData.trackFormat)
                + " at=" + player.getCurrentPosition() / 1000 + "s");
    }

    @Override
    public void onBandwidthEstimate(
            @NonNull final EventTime eventTime,
            final int totalLoadTimeMs,
            final long totalBytesLoaded,
            final long bitrateEstimate
    ) {
        // The count is tested before it is incremented, so samples 0, 10, 20 and so on are logged,
        // starting with the first.
        if (bandwidthSamples++ % 10 == 0) {
            Log.i(TAG, "bw estimate=" + bitrateEstimate / 1000 + "kbps");
        }
    }

    @Override
    public void onDroppedVideoFrames(
            @NonNull final EventTime eventTime,
            final int droppedFrames,
            final long elapsedMs
    ) {
        Log.i(TAG, "dropped " + droppedFrames + " frames in " + elapsedMs + "ms");
    }

    public String describeFormat(final Format format) {
        if (format == null) return "?";
        final int bitrate = format.bitrate;
        int height = format.height;

        // Without a height or codecs, fall back to the player's current video format.
        if (height <= 0 && format.codecs == null) {
            final Format videoFormat = player.getVideoFormat();
            if (videoFormat != null) {
                height = videoFormat.height;
            }
            if (height <= 0) return "single@?";
        }

        // A format with codecs but no height is labelled audio: height 720 and bitrate 2,500,000
        // gives 720p@2500k, while codecs, no height and bitrate 128,000 give audio@128k.
        final String resolution = height > 0 ? height + "p" : "audio";
        final String kbps = bitrate > 0 ? bitrate / 1000 + "k" : "?";
        return resolution + "@" + kbps;
    }
}
