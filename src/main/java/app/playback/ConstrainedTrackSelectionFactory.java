/*
 * Builds adaptive track selections whose bandwidth fraction is lowered to at most 0.6 for video
 * while the public capActive flag is set. Each selection is a VodTrackSelection sharing the one
 * ClimbController passed in. The flag is read whenever the player asks this factory for new
 * selections, so callers must set it before tracks are selected again.
 */
package app.playback;

import androidx.media3.common.C;
import androidx.media3.common.TrackGroup;
import androidx.media3.exoplayer.trackselection.AdaptiveTrackSelection;
import androidx.media3.exoplayer.upstream.BandwidthMeter;

import com.google.common.collect.ImmutableList;

public final class ConstrainedTrackSelectionFactory extends AdaptiveTrackSelection.Factory {
    public final ClimbController climbController;
    public final float fraction;
    public boolean capActive;

    public ConstrainedTrackSelectionFactory(ClimbController climbController, float fraction) {
        // The quality-switch durations are the library defaults. The fraction is also kept in a
        // field because the override below builds each selection itself and applies the cap there.
        super(AdaptiveTrackSelection.DEFAULT_MIN_DURATION_FOR_QUALITY_INCREASE_MS, AdaptiveTrackSelection.DEFAULT_MAX_DURATION_FOR_QUALITY_DECREASE_MS,
                AdaptiveTrackSelection.DEFAULT_MIN_DURATION_TO_RETAIN_AFTER_DISCARD_MS, fraction);
        this.climbController = climbController;
        this.fraction = fraction;
    }

    @Override
    protected final AdaptiveTrackSelection createAdaptiveTrackSelection(TrackGroup group, int[] sourceTrackIndices, int type, BandwidthMeter estimator, ImmutableList<AdaptiveTrackSelection.AdaptationCheckpoint> adaptationCheckpoints) {
        // capActive is read per call, so changing it affects only selections created afterwards.
        // Only video groups (type 2) are capped, e.g. fraction 0.75 becomes 0.6 while 0.5 stays.
        boolean isCapped = this.capActive && group.type == C.TRACK_TYPE_VIDEO;
        float clampedFraction = isCapped ? Math.min(this.fraction, 0.6f) : this.fraction;
        // This is the complement of the cap for video groups: at most one of isCapped and
        // vodEnabled is true, and both are false for audio or text groups.
        boolean vodEnabled = !this.capActive && group.type == C.TRACK_TYPE_VIDEO;
        return new VodTrackSelection(this.climbController, group, sourceTrackIndices, type, estimator, clampedFraction, adaptationCheckpoints, isCapped, vodEnabled);
    }
}
