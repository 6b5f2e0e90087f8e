/*
 * Streaming formats, each with an integer code. FACTORY finds the constant with that code, or
 * returns null when none matches (anything outside 0 to 2).
 */
package app.playback;

import java.util.Arrays;
import java.util.function.IntFunction;

/** The streaming format. */
public enum StreamingFormat {
    DASH(0),
    HLS(1),
    SS(2);

    public static final IntFunction<StreamingFormat> FACTORY = code -> Arrays.stream(values()).filter(format -> format.code == code).findFirst().orElse(null);

    public final int code;

    StreamingFormat(int code) {
        this.code = code;
    }
}
