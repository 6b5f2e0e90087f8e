package app.playback;

import app.events.EventQueue;

/** Where a player's events go. */
public final class PlayerEventSink {
    public final EventQueue queue = new EventQueue();
}
