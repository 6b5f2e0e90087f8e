package app.playback;

import java.util.Collections;
import intrinsics.Checks;

import java.util.List;

/** Audio tracks as reported by ExoPlayer. */
public final class NativeAudioTrackData {
    public final List exoPlayerTracks;

    public NativeAudioTrackData(List exoPlayerTracks) {
        this.exoPlayerTracks = exoPlayerTracks;
    }

    /**
     * equals and hashCode both pass the list through Collections.singletonList, so change them together to keep
     * equal objects hashing alike.
     */
    @Override
    public final boolean equals(Object o) {
        if (!(o instanceof NativeAudioTrackData)) {
            return false;
        }
        if (this == o) {
            return true;
        }
        return Checks.areEqual(Collections.singletonList(exoPlayerTracks), Collections.singletonList(((NativeAudioTrackData) o).exoPlayerTracks));
    }

    @Override
    public final int hashCode() {
        return Collections.singletonList(exoPlayerTracks).hashCode();
    }

    @Override
    public final String toString() {
        return "NativeAudioTrackData(exoPlayerTracks=" + exoPlayerTracks + ")";
    }
}
