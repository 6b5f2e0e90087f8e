package app.playback;

/** Parameters for creating a platform video view. */
public final class PlatformVideoViewCreationParams {
    public final long playerId;

    public PlatformVideoViewCreationParams(long playerId) {
        this.playerId = playerId;
    }

    /**
     * Only playerId decides equality, through the same S1.a_2.A mapping that hashCode uses, so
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
        return Equality.areEqual(S1.a_2.A(playerId), S1.a_2.A(((PlatformVideoViewCreationParams) o).playerId));
    }

    @Override
    public final int hashCode() {
        return S1.a_2.A(playerId).hashCode();
    }

    @Override
    public final String toString() {
        return "PlatformVideoViewCreationParams(playerId=" + playerId + ")";
    }
}
