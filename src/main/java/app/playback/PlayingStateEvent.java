package app.playback;

/**
 * Value event carrying only the playing flag.
 */
public final class PlayingStateEvent extends PlayerEvent {
    public final boolean isPlaying;

    public PlayingStateEvent(boolean isPlaying) {
        this.isPlaying = isPlaying;
    }

    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof PlayingStateEvent)) {
            return false;
        }
        if (this == other) {
            return true;
        }
        PlayingStateEvent that = (PlayingStateEvent) other;
        // Equality and hash both use the same S1.a_2.A conversion, so equal events hash equally.
        return MediaUtils.deepEquals(S1.a_2.A(this.isPlaying), S1.a_2.A(that.isPlaying));
    }

    @Override
    public final int hashCode() {
        return S1.a_2.A(this.isPlaying).hashCode();
    }

    @Override
    public final String toString() {
        return "IsPlayingStateEvent(isPlaying=" + this.isPlaying + ')';
    }
}
