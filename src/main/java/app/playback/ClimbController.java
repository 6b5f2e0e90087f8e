package app.playback;

import android.os.SystemClock;
import android.util.Log;

import androidx.media3.common.Format;
import androidx.media3.common.Player;
import androidx.media3.common.util.Clock;
import androidx.media3.exoplayer.analytics.AnalyticsListener;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Limits how far a live selection may climb: the next rung up is allowed after clean play on the
 * current one, and every step down doubles that rung's wait, up to two minutes.
 */
public final class ClimbController implements AnalyticsListener {

    private static final String TAG = "HOMPLA-PLAY";

    public boolean initialized;
    // Highest rung the selection may use.
    public int currentRung;
    // Clean play time on the current rung, plus the running stretch since activeStartMs.
    public long cleanPlayMs;
    public boolean ready;
    public boolean stallReported;
    /**
     * These two arrays run in parallel, ascending by rate, with one entry per distinct rate.
     */
    public int[] rungBitrates = new int[0];
    public int[] rungSizes = new int[0];
    // Rung the selection is on.
    public int targetRung = -1;
    // Wait per rung before it may be climbed to; 10s when absent.
    public final HashMap<Integer, Long> rungBackoffMs = new HashMap<>();
    /**
     * -1 while not playing; otherwise the start of the running clean stretch.
     */
    public long activeStartMs = -1L;
    /**
     * Means no seek yet; the stall check ignores it.
     */
    public long lastSeekMs = -9223372036854775807L;

    public final Clock clock = Clock.DEFAULT;

    /** Builds the rung ladder from the selection's formats; returns false when a format has no bitrate. */
    public static boolean resetRungs(ClimbController climb, VodTrackSelection selection, boolean atStart) {
        synchronized (climb) {
            // TreeMap orders rungs by ascending rate and merges formats of equal rate, keeping the
            // larger size. Rebuilding the same ladder keeps all climb state.
            TreeMap<Integer, Integer> sizes = new TreeMap<>();
            for (int i = 0; i < selection.length(); i++) {
                Format format = selection.getFormat(i);
                int rate = format.bitrate;
                if (rate <= 0) {
                    return false;
                }
                sizes.put(rate, Math.max(format.height, sizes.getOrDefault(format.bitrate, 0)));
            }
            int size = sizes.size();
            int[] bitrates = new int[size];
            int[] heights = new int[sizes.size()];
            int index = 0;
            for (Map.Entry<Integer, Integer> entry : sizes.entrySet()) {
                bitrates[index] = entry.getKey();
                heights[index] = entry.getValue();
                index++;
            }
            if (climb.initialized && Arrays.equals(bitrates, climb.rungBitrates)) {
                return true;
            }
            // Keep the allowed rung at the highest new rate not above the old allowed rate.
            int keep;
            // Example: old ladder 1M, 2M and 4M allowed at 2M, new ladder 1.5M and 3M: keep is 0.
            // When no new rate fits, keep also stays 0.
            if (climb.initialized && climb.rungBitrates.length > 0) {
                keep = 0;
                for (int i = 0; i < size; i++) {
                    if (bitrates[i] <= climb.rungBitrates[climb.currentRung]) {
                        keep = i;
                    }
                }
            } else {
                keep = -1;
            }
            climb.initialized = true;
            climb.rungBitrates = bitrates;
            climb.rungSizes = heights;
            if (keep >= 0) {
                climb.currentRung = keep;
            } else {
                // A rate that is not on the ladder gives -1, which is clamped to rung 0.
                climb.currentRung = atStart ? 0 : Math.max(0, climb.indexOfRung(selection.getSelectedFormat().bitrate));
            }
            // Backoffs are cleared because rung indexes on a new ladder no longer mean the same
            // rates.
            climb.targetRung = -1;
            climb.rungBackoffMs.clear();
            climb.resetCleanTimer();
            Log.i(TAG, "climb: live, opens at " + climb.describeRung(climb.currentRung) + ", one rung per 10s clean");
            return true;
        }
    }

    /**
     * Records the time of reason-1 discontinuities. The stall check treats one within 1s as a
     * seek.
     */
    @Override
    public final synchronized void onPositionDiscontinuity(EventTime eventTime, Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
        if (reason == 1) {
            lastSeekMs = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Adds play time to cleanPlayMs across pauses; repeated calls with the same value change
     * nothing.
     */
    @Override
    public final synchronized void onIsPlayingChanged(EventTime eventTime, boolean isPlaying) {
        long now = SystemClock.elapsedRealtime();
        if (isPlaying) {
            if (activeStartMs < 0) {
                activeStartMs = now;
            }
        } else if (activeStartMs >= 0) {
            cleanPlayMs += now - activeStartMs;
            activeStartMs = -1;
        }
    }

    @Override
    public final synchronized void onPlaybackStateChanged(EventTime eventTime, int playbackState) {
        switch (playbackState) {
            case 3 -> {
                ready = true;
                stallReported = false;
            }
            case 2 -> {
                // The first rebuffer after ready steps down, unless it follows a seek or enough is buffered.
                if (ready && !stallReported) {
                    // stallReported limits this to one step down per ready period.
                    stallReported = true;
                    boolean seeking = lastSeekMs != -9223372036854775807L
                            && SystemClock.elapsedRealtime() - lastSeekMs <= 1_000;
                    boolean buffered = eventTime.totalBufferedDurationMs >= 1_000;
                    if (initialized && targetRung >= 0 && !seeking && !buffered) {
                        // targetRung -1 means no rung is known yet, which skips the step.
                        stepDown(targetRung, "stall", targetRung - 1);
                    }
                }
            }
            case 1, 4 -> {
                ready = false;
                stallReported = false;
            }
            default -> {}
        }
    }

    // -- Rung helpers (caller holds the lock on this object) ------------------

    public final int indexOfRung(int rate) {
        for (int i = 0; i < rungBitrates.length; i++) {
            if (rungBitrates[i] == rate) return i;
        }
        return -1;
    }

    public final String describeRung(int rung) {
        return rung < 0 || rung >= rungBitrates.length
                ? "?"
                : (rungSizes[rung] > 0 ? rungSizes[rung] + "p@" : "") + rungBitrates[rung] / 1000 + "k";
    }

    /**
     * While paused, activeStartMs stays -1, so the reset does not start the timer running.
     */
    public final void resetCleanTimer() {
        cleanPlayMs = 0;
        if (activeStartMs >= 0) {
            activeStartMs = SystemClock.elapsedRealtime();
        }
    }

    /** Lowers the allowed rung to at most {@code to} and doubles the wait of {@code rung}. */
    public final void stepDown(int rung, String reason, int to) {
        // Waits double per step down: 10s, 20s, 40s, 80s, then 120s (160s is capped). The allowed
        // rung is only ever lowered here. On rung 0 only the clean timer resets.
        if (rung <= 0) {
            resetCleanTimer();
            Log.w(TAG, "climb: " + reason + " on the lowest rung, " + describeRung(0));
            return;
        }
        Long backoff = rungBackoffMs.get(rung);
        long waitMs = Math.min((backoff == null ? 10000L : backoff) * 2L, 120000L);
        rungBackoffMs.put(rung, waitMs);
        currentRung = Math.max(0, Math.min(currentRung, to));
        resetCleanTimer();
        Log.w(
                TAG,
                "climb: " + reason + " on " + describeRung(rung) + ", back to " + describeRung(currentRung)
                        + "; " + describeRung(rung) + " now waits " + waitMs / 1000L + "s");
    }
}
