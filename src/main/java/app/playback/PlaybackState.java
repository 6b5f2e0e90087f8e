/*
 * An immutable pair of play and buffer positions that compares by value. Both equals and hashCode
 * work on the list built by toList, so the two methods always see the same pair of values.
 */
package app.playback;

import java.util.Arrays;
import intrinsics.Checks;

import java.util.List;

/** Position of the player and position up to which content is buffered. */
public final class PlaybackState {
    public final long playPosition;
    public final long bufferPosition;

    public PlaybackState(long playPosition, long bufferPosition) {
        this.playPosition = playPosition;
        this.bufferPosition = bufferPosition;
    }

    /**
     * The order is play position, then buffer position. Changing this list changes equality and
     * hashing together.
     */
    public final List toList() {
        return Arrays.asList(new Long[]{playPosition, bufferPosition});
    }

    @Override
    public final boolean equals(Object o) {
        if (!(o instanceof PlaybackState)) {
            return false;
        }
        if (this == o) {
            return true;
        }
        // Checks.areEqual compares the two-element lists.
        return Checks.areEqual(toList(), ((PlaybackState) o).toList());
    }

    @Override
    public final int hashCode() {
        return toList().hashCode();
    }

    @Override
    public final String toString() {
        return "PlaybackState(playPosition=" + playPosition + ", bufferPosition=" + bufferPosition + ")";
    }
}
