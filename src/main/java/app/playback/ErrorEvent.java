/*
 * A player error whose message prints as given, null included.
 */
package app.playback;

public final class ErrorEvent extends PlayerEvent {
    public String message;

    @Override
    public String toString() {
        return "ErrorEvent(message=" + this.message + ")";
    }
}
