/*
 * A player event carrying a player state. Equality compares the states by reference with ==, and
 * the hash is the state's own, so equal events hash alike.
 */
package app.playback;

public final class PlayerStateEvent extends PlayerEvent {
    public final PlayerState state;

    public PlayerStateEvent(PlayerState state) {
        this.state = state;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PlayerStateEvent && ((PlayerStateEvent) other).state == this.state;
    }

    @Override
    public int hashCode() {
        return this.state.hashCode();
    }

    @Override
    public String toString() {
        return "PlayerStateEvent(state=" + this.state + ")";
    }
}
