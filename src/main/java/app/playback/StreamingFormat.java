package app.playback;

/** The streaming format. */
public enum StreamingFormat {
    DASH(0),
    HLS(1),
    SS(2);

    public static final A2.f_2 FACTORY = new A2.f_2(11);

    public final int code;

    StreamingFormat(int code) {
        this.code = code;
    }
}
