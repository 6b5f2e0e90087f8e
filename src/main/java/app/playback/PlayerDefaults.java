/*
 * Exposes the shared BufferSettings instance as the constant DEFAULT.
 */
package app.playback;

public interface PlayerDefaults {
    BufferSettings DEFAULT = BufferSettings.INSTANCE;
}
