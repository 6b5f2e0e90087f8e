package app.playback;

import java.util.Collections;
import intrinsics.Checks;

/** Parameters for creating a platform video view. */
public final class PlatformVideoViewCreationParams {
    public final long playerId;

    public PlatformVideoViewCreationParams(long playerId) {
        this.playerId = playerId;
    }

    /**
     * Only playerId decides equality, through the same Collections.singletonList mapping that hashCode uses, so
     * change both together.
     */
    @Override
    public final boolean equals(Object o) {
        if (!(o instanceof PlatformVideoViewCreationParams)) {
            return false;
        }
        if (this == o) {
            return true;
        }
        return Checks.areEqual(Collections.singletonList(playerId), Collections.singletonList(((PlatformVideoViewCreationParams) o).playerId));
    }

    @Override
    public final int hashCode() {
        return Collections.singletonList(playerId).hashCode();
    }

    @Override
    public final String toString() {
        return "PlatformVideoViewCreationParams(playerId=" + playerId + ")";
    }
}
