package app.allocation;

import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.analytics.PlayerId;
import androidx.media3.exoplayer.upstream.Allocation;
import androidx.media3.exoplayer.upstream.Allocator;

/**
 * The delegate load control's allocator for one player, taken once: the delegate makes a new
 * allocator on each getAllocator call, and an allocation must go back to the one that gave it.
 */
public final class PlayerAllocator implements Allocator {
    public final Allocator allocator;

    public PlayerAllocator(DefaultLoadControl delegate, PlayerId playerId) {
        this.allocator = delegate.getAllocator(playerId);
    }

    @Override
    public Allocation allocate() {
        return this.allocator.allocate();
    }

    @Override
    public void release(Allocation allocation) {
        this.allocator.release(allocation);
    }

    @Override
    public void release(AllocationNode allocationNode) {
        this.allocator.release(allocationNode);
    }

    @Override
    public void trim() {
        this.allocator.trim();
    }

    @Override
    public int getTotalBytesAllocated() {
        return this.allocator.getTotalBytesAllocated();
    }

    @Override
    public int getIndividualAllocationLength() {
        return this.allocator.getIndividualAllocationLength();
    }
}
