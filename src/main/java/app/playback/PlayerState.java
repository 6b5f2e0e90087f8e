package app.playback;

/** Indicates the playback state of the player. */
public enum PlayerState {
    IDLE(0),
    BUFFERING(1),
    READY(2),
    ENDED(3),
    UNKNOWN(4);

    public static final A2.f_2 FACTORY = new A2.f_2(10);

    /**
     * This is the stored value; reordering the constants leaves each code unchanged.
     */
    public final int code;

    PlayerState(int code) {
        this.code = code;
    }
}
