package app.playback;

import r0.P_2;

public final class ConstrainedTrackSelectionFactory extends R0.b_2 {
    public final ClimbController meter;
    public final float fraction;
    public boolean capActive;

    public ConstrainedTrackSelectionFactory(ClimbController meter, float fraction) {
        super(fraction);
        this.meter = meter;
        this.fraction = fraction;
    }

    @Override // R0.b_2
    public final R0.c_2 b(P_2 group, int[] sourceTrackIndices, S0.e_2 estimator, H2.G_2 requestsModifiers) {
        // capActive is read per call, so changing it affects only selections created afterwards.
        // Only groups with c == 2 are capped, e.g. fraction 0.75 becomes 0.6 while 0.5 stays.
        boolean isCapped = this.capActive && group.c == 2;
        float clampedFraction = isCapped ? Math.min(this.fraction, 0.6f) : this.fraction;
        boolean unknownNeedsLimit = !this.capActive && group.c == 2;
        ClimbController climbMeter = this.meter;
        return new VodTrackSelection(climbMeter, group, sourceTrackIndices, estimator, clampedFraction, requestsModifiers, isCapped, unknownNeedsLimit);
    }
}
