/*
 * Player states, each with an integer code. FACTORY finds a state by scanning values() for a
 * matching code, and returns null for any code outside 0 to 4.
 */
package app.playback;

import java.util.Arrays;
import java.util.function.IntFunction;

/** Indicates the playback state of the player. */
public enum PlayerState {
    IDLE(0),
    BUFFERING(1),
    READY(2),
    ENDED(3),
    UNKNOWN(4);

    public static final IntFunction<PlayerState> FACTORY = code -> Arrays.stream(values()).filter(state -> state.code == code).findFirst().orElse(null);

    public final int code;

    PlayerState(int code) {
        this.code = code;
    }
}
