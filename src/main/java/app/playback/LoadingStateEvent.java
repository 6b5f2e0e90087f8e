/*
 * A player event carrying the loading flag. Two events are equal exactly when their flags match,
 * and the hash follows the flag, so equal events hash alike.
 */
package app.playback;

public final class LoadingStateEvent extends PlayerEvent {
    public final boolean isLoading;

    public LoadingStateEvent(boolean isLoading) {
        this.isLoading = isLoading;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof LoadingStateEvent && ((LoadingStateEvent) other).isLoading == this.isLoading;
    }

    @Override
    public int hashCode() {
        return Boolean.hashCode(this.isLoading);
    }

    @Override
    public String toString() {
        return "LoadingStateEvent(isLoading=" + this.isLoading + ")";
    }
}
