/*
 * Event holding a selected audio track id, or null when no audio track is selected; equality and
 * hashing both compare the id after TrackIds.normalize.
 */
package app.playback;

import app.tracks.TrackIds;

public final class AudioTrackChangedEvent extends PlayerEvent {
    public final String selectedTrackId;

    public AudioTrackChangedEvent(final String selectedTrackId) {
        this.selectedTrackId = selectedTrackId;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof AudioTrackChangedEvent)) return false;
        if (this == other) return true;
        // Both sides go through the same normalize call that hashCode uses, so equal events keep
        // equal hashes.
        return MediaUtils.deepEquals(TrackIds.normalize(this.selectedTrackId), TrackIds.normalize(((AudioTrackChangedEvent) other).selectedTrackId));
    }

    @Override
    public int hashCode() {
        return TrackIds.normalize(selectedTrackId).hashCode();
    }

    public String toString() {
        return "AudioTrackChangedEvent(selectedTrackId=" + this.selectedTrackId + ")";
    }
}
