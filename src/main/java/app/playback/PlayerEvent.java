package app.playback;

/** An event the player sends to the Dart side. */
public abstract class PlayerEvent {
}
