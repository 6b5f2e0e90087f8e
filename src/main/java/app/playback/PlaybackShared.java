package app.playback;

public abstract class PlaybackShared {

    /**
     * Created once when the class is initialized and shared by every user.
     */
    public static final x3.v_2 defaultInstance = new x3.v_2(new SharedInitializer(0));
}
