package app.playback;

/** The container a source is expected to hold, as the Dart side hints it. */
public enum FormatHint {
    SS,
    DASH,
    HLS,
    OTHER
}
