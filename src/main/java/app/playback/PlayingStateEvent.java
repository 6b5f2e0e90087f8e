/*
 * Value event reporting whether the player is playing, compared and hashed through a one-element
 * list of its flag.
 */
package app.playback;

import java.util.Collections;

public final class PlayingStateEvent extends PlayerEvent {
    public final boolean isPlaying;

    public PlayingStateEvent(boolean isPlaying) {
        this.isPlaying = isPlaying;
    }

    @Override
    public final boolean equals(Object other) {
        // A null or another event type is unequal before the identity check runs.
        if (!(other instanceof PlayingStateEvent)) {
            return false;
        }
        if (this == other) {
            return true;
        }
        PlayingStateEvent that = (PlayingStateEvent) other;
        // Equality and hash both use the same Collections.singletonList conversion, so equal events hash equally.
        return MediaUtils.deepEquals(Collections.singletonList(this.isPlaying), Collections.singletonList(that.isPlaying));
    }

    @Override
    public final int hashCode() {
        return Collections.singletonList(this.isPlaying).hashCode();
    }

    @Override
    public final String toString() {
        // The printed label, IsPlayingStateEvent, differs from the class name.
        return "IsPlayingStateEvent(isPlaying=" + this.isPlaying + ')';
    }
}
