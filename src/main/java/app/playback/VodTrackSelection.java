/*
 * Extends ExoPlayer's adaptive selection with two layers that the constructor switches on: a VOD
 * layer (vodEnabled) and a live climb layer that uses a ClimbController under that object's lock.
 * Each update first lets the stock logic pick a track. The climb then follows the rung that pick
 * sits on and raises the allowed rung after clean play. The VOD layer may pin the pick to the last
 * buffered chunk's rate. shouldCancelChunkLoad follows one loading chunk across calls and, when
 * vodEnabled, only the VOD rules apply there. getSelectedIndex, canSelectFormat and
 * evaluateQueueSize read the resulting hold and allowed rung to keep higher rates out.
 */
package app.playback;

import android.os.SystemClock;
import android.util.Log;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.TrackGroup;
import androidx.media3.exoplayer.source.chunk.Chunk;
import androidx.media3.exoplayer.source.chunk.MediaChunk;
import androidx.media3.exoplayer.source.chunk.MediaChunkIterator;
import androidx.media3.exoplayer.trackselection.AdaptiveTrackSelection;
import androidx.media3.exoplayer.upstream.BandwidthMeter;

/**
 * Adaptive track selection that caps the bitrate for VOD playback and drives the climb of a live stream.
 * Segment loads that would not arrive in time are cancelled and fetched again at a lower rate.
 */
public final class VodTrackSelection extends AdaptiveTrackSelection {

    // The segment being loaded, whether it has been judged, and when its load was first seen.
    public MediaChunk pendingChunk;
    /**
     * Set only when this class has cancelled the pending chunk, so the same load is never
     * cancelled twice.
     */
    public boolean decided;
    public long pendingSinceMs;

    // Bitrate the VOD selection is held at after a cancelled load, until holdUntilMs.
    public int heldBitrate = Integer.MAX_VALUE;
    public long holdUntilMs;

    public final BandwidthMeter bandwidthMeter;
    /**
     * Share of the bandwidth estimate treated as what the line carries, in every carry calculation
     * below.
     */
    public final float bandwidthFraction;
    /**
     * True while the last update pinned the pick to the last chunk's rate. It limits the warning
     * to the call that starts the stay.
     */
    public boolean staying;
    /**
     * Rate last reported in the next-segment log, or -1 before the first report.
     */
    public int lastSegmentBitrate = -1;

    // Bitrate of the last buffered chunk and the cap derived from it.
    public int lastListedBitrate = -1;
    public int capBitrate = Integer.MAX_VALUE;

    /**
     * Shared with other listeners. Every read or write of its rung state happens inside
     * synchronized (climb).
     */
    public final ClimbController climb;
    public final boolean vodEnabled;

    // Whether the climb controller has accepted this selection's ladder.
    public boolean climbActive;

    public VodTrackSelection(
            ClimbController climb,
            TrackGroup group,
            int[] tracks,
            int type,
            BandwidthMeter bandwidthMeter,
            float bandwidthFraction,
            List<AdaptationCheckpoint> adaptationCheckpoint,
            boolean climbEnabled,
            boolean vodEnabled) {
        // Passes 10s minimum buffer before switching up, 25s maximum buffer for switching down and
        // 25s retained after a discard. It also passes the climb's clock, so the base selection
        // and the climb measure time alike.
        super(
                group,
                tracks,
                type,
                bandwidthMeter,
                10000L,
                25000L,
                25000L,
                DEFAULT_MAX_WIDTH_TO_DISCARD,
                DEFAULT_MAX_HEIGHT_TO_DISCARD,
                bandwidthFraction,
                DEFAULT_BUFFERED_FRACTION_TO_LIVE_EDGE_FOR_QUALITY_INCREASE,
                adaptationCheckpoint,
                climb.clock);
        this.climb = climb;
        // Called after super so getFormat works. With atStart true, a fresh ladder opens on rung
        // 0, the lowest rate. climbActive stays false when the climb is off or a format lacks a
        // bitrate. updateSelectedTrack retries for video once availableDurationUs is set.
        this.climbActive = climbEnabled && ClimbController.resetRungs(climb, this, true);
        this.vodEnabled = vodEnabled;
        this.bandwidthMeter = bandwidthMeter;
        this.bandwidthFraction = bandwidthFraction;
    }

    /**
     * super.evaluateQueueSize gives how many queued chunks to keep. Discarding the rest goes ahead only if the
     * next rate above the first discarded chunk is both carried and under the hold; otherwise the
     * whole queue is kept. Example: rates 1M, 2M and 4M, first discarded chunk at 2M, estimate 5M
     * × fraction 0.7 = 3.5M. Then 4M is not carried and nothing is discarded.
     */
    @Override
    public final int evaluateQueueSize(long playbackPositionUs, List mediaChunkList) {
        int size = super.evaluateQueueSize(playbackPositionUs, mediaChunkList);
        // When the layer is off, or the stock logic keeps every chunk, its answer stands.
        if (!vodEnabled || size >= mediaChunkList.size()) {
            return size;
        }
        // Replace buffered chunks only when the next rate up is carried by the line and not held below.
        int current = ((MediaChunk) mediaChunkList.get(size)).trackFormat.bitrate;
        // Ends as the smallest rate strictly above the first chunk that would go. It stays
        // MAX_VALUE when that chunk is already at the top rate.
        int bitrate = Integer.MAX_VALUE;
        for (int i = 0; i < this.length; i++) {
            int rate = getFormat(i).bitrate;
            if (rate > current && rate < bitrate) {
                bitrate = rate;
            }
        }
        long carry = (long) (bandwidthMeter.getBitrateEstimate() * bandwidthFraction);
        // Returning the full list size discards nothing. Example with a hold: hold at 1M and the
        // next rate up at 2M, so the buffer is kept even if the line carries 3M.
        if (bitrate == Integer.MAX_VALUE
                || bitrate > carry
                || bitrate > heldBitrateCap()) {
            return mediaChunkList.size();
        }
        Locale l = Locale.US;
        Log.i(
                "HOMPLA-PLAY",
                "vod: replacing "
                        + (mediaChunkList.size() - size)
                        + " buffered chunk(s) at "
                        + current / 1000
                        + "k, the line carries "
                        + carry / 1000
                        + "k");
        return size;
    }

    /**
     * Example: height 720 at 2,500,000 b/s gives "720p@2500k". A height of 0 drops the size part.
     * The division truncates.
     */
    public static String describe(Format format) {
        return (format.height > 0 ? format.height + "p@" : "") + format.bitrate / 1000 + "k";
    }

    @Override
    public final int getSelectedIndex() {
        // Above the cap, take the first track whose rate the cap allows, else the last one.
        int index = super.getSelectedIndex();
        if (vodEnabled) {
            // The lower of the 20s hold and the stay cap. MAX_VALUE means neither is active.
            int cap = Math.min(heldBitrateCap(), capBitrate);
            if (cap != Integer.MAX_VALUE && getFormat(index).bitrate > cap) {
                // The base selection orders formats by decreasing bitrate, so the loop finds the
                // highest rate within the cap. Example: rates 4M, 2M, 1M with cap 2M give index 1.
                // With a cap of 500k none fits, so the last index (the lowest rate) is kept.
                index = this.length - 1;
                for (int i = 0; i < this.length; i++) {
                    if (getFormat(i).bitrate <= cap) {
                        index = i;
                        break;
                    }
                }
            }
        }
        return index;
    }

    public final int heldBitrateCap() {
        // holdUntilMs starts at 0, so there is no hold until the first cancel. heldBitrate keeps
        // its old value after expiry but is no longer returned.
        return SystemClock.elapsedRealtime() < holdUntilMs ? heldBitrate : Integer.MAX_VALUE;
    }

    @Override
    public final void updateSelectedTrack(
            long playbackPositionUs,
            long bufferedDurationUs,
            long availableDurationUs,
            List queue,
            MediaChunkIterator[] mediaChunkIterators) {
        // Sets the ladder up late for video once the available duration is known. With atStart
        // false, a fresh ladder opens at the rung of the current pick, or at 0 when that rate is
        // not on the ladder.
        if (!climbActive && availableDurationUs != C.TIME_UNSET && group.type == C.TRACK_TYPE_VIDEO) {
            climbActive = ClimbController.resetRungs(climb, this, false);
        }
        // Used only for the log, to show the index before super.updateSelectedTrack changed it.
        int previousIndex = super.getSelectedIndex();
        // While held, the stock selection sees at most 24s of buffer.
        super.updateSelectedTrack(
                playbackPositionUs,
                vodEnabled && heldBitrateCap() < Integer.MAX_VALUE
                        ? Math.min(bufferedDurationUs, 24_000_000L)
                        : bufferedDurationUs,
                availableDurationUs,
                queue,
                mediaChunkIterators);
        if (climbActive) {
            // Follow the rung now selected and allow the next rung up once enough clean play has passed.
            int rate = getSelectedFormat().bitrate;
            synchronized (climb) {
                int rung = climb.indexOfRung(rate);
                if (rung >= 0) {
                    int target = climb.targetRung;
                    if (rung != target) {
                        // A drop below both the previous rung and the allowed rung counts against
                        // the previous rung. Example: target 3, allowed 3, pick now 1. Rung 3's
                        // wait doubles and the allowed rung falls to 1.
                        if (target >= 0 && rung < target && rung < climb.currentRung) {
                            climb.stepDown(target, "line slowed", rung);
                        }
                        // Any rung change restarts the clean timer, so clean time only counts play
                        // on the current rung.
                        climb.targetRung = rung;
                        climb.resetCleanTimer();
                    }
                    long cleanMs = climb.cleanPlayMs;
                    if (climb.activeStartMs >= 0L) {
                        cleanMs += SystemClock.elapsedRealtime() - climb.activeStartMs;
                    }
                    int allowed = climb.currentRung;
                    // Climbs only while the pick already sits at or above the allowed rung and a
                    // higher rung exists. The wait is for rung allowed+1: 10s by default, doubled
                    // by each step down to a cap of 120s. Example: a rung stepped down twice needs
                    // 40s of clean play.
                    if (climb.targetRung >= allowed && allowed < climb.rungBitrates.length - 1) {
                        Long waitMs = climb.rungBackoffMs.get(allowed + 1);
                        if (cleanMs >= (waitMs == null ? 10000L : waitMs)) {
                            climb.currentRung++;
                            Log.i(
                                    "HOMPLA-PLAY",
                                    "climb: "
                                            + climb.describeRung(climb.currentRung)
                                            + " allowed after "
                                            + cleanMs / 1000L
                                            + "s clean on "
                                            + climb.describeRung(climb.targetRung));
                            // Each rung climbed needs its own full wait; at most one rung is
                            // gained per call.
                            climb.resetCleanTimer();
                        }
                    }
                }
            }
        }
        // Everything below is VOD only.
        if (!vodEnabled) {
            return;
        }
        // Stay at the rate of the last buffered chunk when the stock pick is above it and above what the line carries.
        this.lastListedBitrate = queue.isEmpty() ? -1 : ((MediaChunk) queue.get(queue.size() - 1)).trackFormat.bitrate;
        // Cleared on every call, so the stay lasts only while its condition still holds.
        this.capBitrate = Integer.MAX_VALUE;
        int selected = super.getSelectedIndex();
        Format stockPick = getFormat(selected);
        long carry = (long) (bandwidthMeter.getBitrateEstimate() * bandwidthFraction);
        // Example: last chunk 2M, stock pick 4M, estimate 5M × 0.7 = 3.5M. The pick is above both,
        // so the cap becomes 2M. With an estimate of 8M the carry is 5.6M and the stock pick
        // stands.
        if (lastListedBitrate > 0 && stockPick.bitrate > lastListedBitrate && stockPick.bitrate > carry) {
            capBitrate = lastListedBitrate;
        }
        boolean stay = capBitrate != Integer.MAX_VALUE;
        if (stay && !staying) {
            StringBuilder excluded = new StringBuilder();
            long now = SystemClock.elapsedRealtime();
            for (int i = 0; i < this.length; i++) {
                // Lists the tracks the base selection has excluded at this moment, for the log
                // only.
                if (isTrackExcluded(i, now)) {
                    excluded.append(describe(getFormat(i))).append(' ');
                }
            }
            Locale l = Locale.US;
            Log.w(
                    "HOMPLA-PLAY",
                    String.format(
                            l,
                            "vod: stock picked %s (was %s) over the last chunk's %dk with the line carrying %dk (buffered %.1fs, ttfb %s, excluded: %s): staying",
                            describe(stockPick),
                            describe(getFormat(previousIndex)),
                            lastListedBitrate / 1000,
                            carry / 1000,
                            bufferedDurationUs / 1e6,
                            "unknown",
                            excluded.length() == 0 ? "none" : excluded.toString().trim()));
        }
        // Recorded after the log so the warning fires once per stay and fires again after a stay
        // ends and restarts.
        staying = stay;
        Format next = getSelectedFormat();
        // Logs only when the rate of the next segment changes.
        if (next.bitrate != lastSegmentBitrate) {
            Log.i(
                    "HOMPLA-PLAY",
                    String.format(
                            Locale.US,
                            "vod: next segment at %s (was %s), %.1fs buffered, estimate %d kb/s%s",
                            describe(next),
                            lastSegmentBitrate < 0 ? "-" : lastSegmentBitrate / 1000 + "k",
                            bufferedDurationUs / 1e6,
                            bandwidthMeter.getBitrateEstimate() / 1000,
                            heldBitrateCap() < Integer.MAX_VALUE
                                    ? ", held at " + heldBitrateCap() / 1000 + "k"
                                    : ""));
            lastSegmentBitrate = next.bitrate;
        }
    }

    @Override
    public final boolean shouldCancelChunkLoad(long playbackPositionUs, Chunk loadingChunk, List queue) {
        // With both layers off the load always runs to completion.
        if (!climbActive && !vodEnabled) {
            return false;
        }
        if (!(loadingChunk instanceof MediaChunk)) {
            return false;
        }
        long now = SystemClock.elapsedRealtime();
        // The first call for a new load only records when it was first seen and never cancels.
        // Later calls measure elapsed time from here.
        if (loadingChunk != pendingChunk) {
            pendingChunk = (MediaChunk) loadingChunk;
            pendingSinceMs = now;
            decided = false;
            return false;
        }
        if (decided) {
            return false;
        }
        if (vodEnabled) {
            // Cancel the load when the segment would not arrive before the buffer in hand runs out,
            // and hold the selection at the lower rate for 20s.
            long elapsedMs = now - pendingSinceMs;
            int[] bitrates = new int[this.length];
            for (int i = 0; i < bitrates.length; i++) {
                bitrates[i] = getFormat(i).bitrate;
            }
            // Sorted ascending here, the reverse of the track order, so a lower rate has a lower
            // index.
            Arrays.sort(bitrates);
            Format format = loadingChunk.trackFormat;
            int selected = Arrays.binarySearch(bitrates, format.bitrate);
            long durationUs = loadingChunk.endTimeUs - loadingChunk.startTimeUs;
            // An index of 0 is the lowest rate, and a negative index means the rate is not listed.
            // Either way there is nothing lower to fetch.
            if (selected <= 0 || durationUs <= 0) {
                decided = false;
                return false;
            }
            int target;
            String why;
            long bytes = loadingChunk.bytesLoaded();
            // Seconds of media that play before this chunk is needed.
            double inHand = (loadingChunk.startTimeUs - playbackPositionUs) / 1e6;
            if (bytes <= 0) {
                // Waits at least 2s and at least half the in-hand time. Example: with 10s in hand,
                // nothing is cancelled until 5s have passed.
                if (elapsedMs < 2_000 || elapsedMs / 1000.0 < inHand / 2) {
                    decided = false;
                    return false;
                }
                // Nothing arrived: go one rate down.
                target = selected - 1;
                why =
                        String.format(
                                Locale.US,
                                "sent nothing in %.1fs, %.1fs in hand",
                                elapsedMs / 1000.0,
                                inHand);
            } else {
                if (elapsedMs < 1_000) {
                    decided = false;
                    return false;
                }
                // Observed download pace in bytes per second.
                double inFlight = 1000.0 * bytes / elapsedMs;
                double seconds = durationUs / 1e6;
                double total = seconds * (format.averageBitrate > 0 ? format.averageBitrate : format.bitrate) / 8;
                double done = Math.min(bytes, total);
                // eta is when this chunk's loaded share runs out: in-hand time plus the seconds
                // already fetched. Example: a 6s chunk at 4M holds 3,000,000 bytes. With 600,000
                // bytes in 3s the pace is 200,000 B/s, so with 8s in hand eta = 8 + 1.2 = 9.2 and
                // remaining = 12s. limit = max(-5.8, 4.6) = 4.6, so the load is judged too slow.
                double eta = inHand + seconds * done / total;
                double remaining = (total - done) / inFlight;
                double limit = Math.max(eta - 15, eta / 2);
                // Loads due 60s or more ahead are never cancelled.
                if (eta >= 60 || remaining <= limit) {
                    decided = false;
                    return false;
                }
                // The highest lower rate that is carried and would arrive in time.
                double carry = Math.min(bandwidthMeter.getBitrateEstimate(), inFlight * 8) * bandwidthFraction;
                target = -1;
                // Continuing the example with estimate 3M, fraction 0.7 and rates 1M, 2M, 4M:
                // carry = min(3M, 1.6M) × 0.7 = 1.12M. 2M is above it. 1M fits and needs 3.75s <
                // 4.6s, so the target becomes 1M.
                for (int i = selected - 1; i >= 0; i--) {
                    if (bitrates[i] <= carry
                            && bitrates[i] * seconds / 8 / inFlight < Math.min(limit, remaining)) {
                        target = i;
                        break;
                    }
                }
                // As a last resort the lowest rate is used if even twice its full fetch time is
                // under the time left.
                if (target < 0 && bitrates[0] * seconds / 8 / inFlight * 2 < remaining) {
                    target = 0;
                }
                if (target < 0) {
                    decided = false;
                    return false;
                }
                why =
                        String.format(
                                Locale.US,
                                "needs %.0fs more, %.1fs in hand",
                                remaining,
                                eta);
            }
            decided = true;
            // For the next 20s, canSelectFormat() rejects higher rates, getSelectedIndex() caps the
            // pick and updateSelectedTrack() clamps the buffer to 24s.
            heldBitrate = bitrates[target];
            holdUntilMs = SystemClock.elapsedRealtime() + 20_000;
            Log.w(
                    "HOMPLA-PLAY",
                    "vod: segment at "
                            + describe(format)
                            + " "
                            + why
                            + ": fetching it at "
                            + bitrates[target] / 1000
                            + "k, held 20s");
            // Returning true cancels the load. The hold set above is what lowers the rate when the
            // chunk is requested again.
            return true;
        }
        // Live climb: step the climb down when the loading segment would not arrive in time.
        Format format = loadingChunk.trackFormat;
        long elapsedMs = now - pendingSinceMs;
        int rungRate = loadingChunk.trackFormat.bitrate;
        synchronized (climb) {
            // The rung of the loading rate. A value of 0 or below means the lowest rung or a rate
            // not on the ladder, and nothing is cancelled.
            int allowedUpTo = climb.indexOfRung(rungRate);
            long durationUs = loadingChunk.endTimeUs - loadingChunk.startTimeUs;
            if (!climb.initialized || allowedUpTo <= 0 || durationUs <= 0) {
                decided = false;
                return false;
            }
            long bytes = loadingChunk.bytesLoaded();
            int target = -1;
            double inHand = (loadingChunk.startTimeUs - playbackPositionUs) / 1e6;
            if (bytes <= 0) {
                // Same waiting rule as for VOD: at least 2s and at least half the in-hand time.
                if (elapsedMs < 2000 || elapsedMs / 1000.0 < inHand / 2) {
                    decided = false;
                    return false;
                }
                Log.w(
                        "HOMPLA-PLAY",
                        String.format(
                                Locale.US,
                                "climb: segment at %s sent nothing in %.1fs, %.1fs in hand: asking for %s",
                                climb.describeRung(allowedUpTo),
                                elapsedMs / 1000.0,
                                inHand,
                                climb.describeRung(allowedUpTo - 1)));
                // Doubles the loading rung's wait and lowers the allowed rung by one, so
                // canSelectFormat keeps the refetch below it.
                climb.stepDown(allowedUpTo, "no answer", allowedUpTo - 1);
                decided = true;
                return true;
            }
            if (elapsedMs < 1000) {
                decided = false;
                return false;
            }
            double seconds = durationUs / 1e6;
            double bytesPerSecond = 1000.0 * bytes / elapsedMs;
            double bytesTotal = seconds * (format.averageBitrate > 0 ? format.averageBitrate : format.bitrate) / 8;
            double bytesExpected = Math.min(bytes, bytesTotal);
            double etaSeconds = inHand + seconds * bytesExpected / bytesTotal;
            double remaining = (bytesTotal - bytesExpected) / bytesPerSecond;
            // Unlike VOD there is no 60s ceiling and no margin: cancelling is only considered once
            // the time left exceeds eta itself.
            if (remaining <= etaSeconds) {
                decided = false;
                return false;
            }
            // The highest lower rung whose segment would arrive in time at the current pace.
            for (int j = allowedUpTo - 1; j >= 0; j--) {
                double bytesOnRung = climb.rungBitrates[j] * seconds / 8;
                if (bytesOnRung / bytesPerSecond < etaSeconds) {
                    target = j;
                    break;
                }
            }
            // Same fallback as for VOD: the lowest rung if twice its full fetch time is under the
            // time left.
            if (target < 0 && climb.rungBitrates[0] * seconds / 8 * 2 / bytesPerSecond < remaining) {
                target = 0;
            }
            if (target < 0) {
                decided = false;
                return false;
            }
            Log.w(
                    "HOMPLA-PLAY",
                    String.format(
                            Locale.US,
                            "climb: segment at %s needs %.0fs more, %.1fs in hand: fetching it at %s",
                            climb.describeRung(allowedUpTo),
                            remaining,
                            etaSeconds,
                            climb.describeRung(target)));
            // Still inside the lock, as stepDown requires. The loading rung's wait doubles and the
            // allowed rung falls to at most target.
            climb.stepDown(allowedUpTo, "segment too slow", target);
        }
        decided = true;
        return true;
    }

    @Override
    public final boolean canSelectFormat(Format format, int trackIndex, long nowMs) {
        // Exclusions from the base selection apply first.
        if (!super.canSelectFormat(format, trackIndex, nowMs)) {
            return false;
        }
        if (climbActive) {
            // Rates above the allowed rung are not usable while the climb is below the top.
            boolean usable;
            synchronized (climb) {
                // No limit applies before the ladder exists or once the allowed rung is the top
                // one.
                usable = !climb.initialized
                        || climb.currentRung >= climb.rungBitrates.length - 1
                        || format.bitrate <= climb.rungBitrates[climb.currentRung];
            }
            if (!usable) {
                return false;
            }
        }
        // While a VOD hold lasts, rates above it are refused.
        return !vodEnabled || format.bitrate <= heldBitrateCap();
    }
}
