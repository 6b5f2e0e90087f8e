package app.playback;

/** The one shared buffer settings object that PlayerDefaults hands out. */
public final class BufferSettings {
    public static final BufferSettings INSTANCE = new BufferSettings();
}
