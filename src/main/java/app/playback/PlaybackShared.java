/*
 * Holds a shared default that Kotlin's lazy builds once, on first access.
 */
package app.playback;

public abstract class PlaybackShared {

    public static final kotlin.Lazy defaultInstance = kotlin.LazyKt.lazy(new SharedInitializer(0));
}
