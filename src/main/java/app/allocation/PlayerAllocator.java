package app.allocation;

import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.analytics.PlayerId;
import androidx.media3.exoplayer.upstream.Allocation;
import androidx.media3.exoplayer.upstream.Allocator;

/** The delegate load control's allocator for one player, looked up on each call. */
public final class PlayerAllocator implements Allocator {
    public final DefaultLoadControl delegate;
    public final PlayerId playerId;

    public PlayerAllocator(DefaultLoadControl delegate, PlayerId playerId) {
        this.delegate = delegate;
        this.playerId = playerId;
    }

    @Override
    public Allocation allocate() {
        return this.delegate.getAllocator(this.playerId).allocate();
    }

    @Override
    public void release(Allocation allocation) {
        this.delegate.getAllocator(this.playerId).release(allocation);
    }

    @Override
    public void release(AllocationNode allocationNode) {
        this.delegate.getAllocator(this.playerId).release(allocationNode);
    }

    @Override
    public void trim() {
        this.delegate.getAllocator(this.playerId).trim();
    }

    @Override
    public int getTotalBytesAllocated() {
        return this.delegate.getAllocator(this.playerId).getTotalBytesAllocated();
    }

    @Override
    public int getIndividualAllocationLength() {
        return this.delegate.getAllocator(this.playerId).getIndividualAllocationLength();
    }
}
