/*
 * Immutable player event carrying a duration, video width, height and rotation correction, all as
 * longs; equals and hashCode both go through toList, so two events are equal exactly when all four
 * values match.
 */
package app.playback;

import java.util.Arrays;

import java.util.List;

public final class InitEvent extends PlayerEvent {
    public final long duration;
    public final long width;
    public final long height;
    public final long rotationCorrection;

    public InitEvent(long duration, long width, long height, long rotationCorrection) {
        this.duration = duration;
        this.width = width;
        this.height = height;
        this.rotationCorrection = rotationCorrection;
    }

    /**
     * Boxes the four fields in declaration order. Equality and hashing depend on this order and on
     * every field being included, so a new field must be added here too.
     */
    public final List toList() {
        return Arrays.asList(new Long[]{Long.valueOf(this.duration), Long.valueOf(this.width), Long.valueOf(this.height), Long.valueOf(this.rotationCorrection)});
    }

    @Override
    public final boolean equals(Object other) {
        // The type check comes first, so a null argument returns false without reaching the
        // identity check.
        if (!(other instanceof InitEvent)) {
            return false;
        }
        if (this == other) {
            return true;
        }
        InitEvent that = (InitEvent) other;
        return MediaUtils.deepEquals(toList(), that.toList());
    }

    @Override
    public final int hashCode() {
        return toList().hashCode();
    }

    @Override
    public final String toString() {
        // The printed label is InitializationEvent, not the class name.
        StringBuilder sb = new StringBuilder("InitializationEvent(duration=");
        sb.append(this.duration);
        sb.append(", width=");
        sb.append(this.width);
        sb.append(", height=");
        sb.append(this.height);
        sb.append(", rotationCorrection=");
        sb.append(this.rotationCorrection);
        sb.append(')');
        return sb.toString();
    }
}
