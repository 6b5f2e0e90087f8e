/*
 * Wraps a DefaultLoadControl and passes each LoadControl call through to it, with two exceptions:
 * shouldStartPlayback starts playback earlier until the first rebuffer, and getAllocator wraps the
 * delegate in a new PlayerAllocator on each call. The rebuffered flag is the only state; this
 * class sets it once and never clears it.
 */
package app.playback;

import androidx.annotation.NonNull;
import androidx.media3.common.Timeline;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.LoadControl;
import androidx.media3.exoplayer.analytics.PlayerId;
import androidx.media3.exoplayer.source.MediaSource.MediaPeriodId;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.exoplayer.trackselection.ExoTrackSelection;
import androidx.media3.exoplayer.upstream.Allocator;

import app.allocation.PlayerAllocator;

public final class ForwardingLoadControl implements LoadControl {

    /**
     * Volatile, so a write on one thread is seen by readers on other threads; once true,
     * shouldStartPlayback defers fully to the delegate.
     */
    public volatile boolean rebuffered;
    public final DefaultLoadControl delegate;

    public ForwardingLoadControl(final DefaultLoadControl delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onPrepared(final PlayerId playerId) {
        delegate.onPrepared(playerId);
    }

    @Override
    public void onStopped(final PlayerId playerId) {
        delegate.onStopped(playerId);
    }

    @Override
    public boolean shouldContinueLoading(final Parameters parameters) {
        return delegate.shouldContinueLoading(parameters);
    }

    @Override
    public boolean shouldContinuePreloading(
            final PlayerId playerId,
            final Timeline timeline,
            final MediaPeriodId mediaPeriodId,
            final long bufferedDurationUs) {
        return delegate.shouldContinuePreloading(playerId, timeline, mediaPeriodId, bufferedDurationUs);
    }

    @Override
    public boolean shouldStartPlayback(@NonNull final Parameters parameters) {
        // The delegate is asked first on every call, so it runs its own checks whether or not its
        // answer is used.
        final boolean delegateResponse = delegate.shouldStartPlayback(parameters);
        // A rebuffering call sets the flag before the check below, so that same call already uses
        // the delegate's stricter rule.
        if (parameters.rebuffering) {
            this.rebuffered = true;
        }

        // For example, with 10 s (10,000,000 us) buffered before any rebuffer, playback starts
        // even if the delegate says no; with 9.9 s it waits for the delegate.
        if (this.rebuffered) return delegateResponse;

        // Until the first rebuffer, start at the latest once 10 s is buffered.
        return delegateResponse || parameters.bufferedDurationUs >= 10_000_000L;
    }

    @Override
    public long getBackBufferDurationUs(final PlayerId playerId) {
        return delegate.getBackBufferDurationUs(playerId);
    }

    @Override
    public void onTracksSelected(
            final Parameters parameters,
            final TrackGroupArray trackGroupArray,
            final ExoTrackSelection[] trackSelections) {
        delegate.onTracksSelected(parameters, trackGroupArray, trackSelections);
    }

    @Override
    public void onReleased(final PlayerId playerId) {
        delegate.onReleased(playerId);
    }

    @Override
    public Allocator getAllocator(PlayerId playerId) {
        return new PlayerAllocator(delegate, playerId);
    }

    @Override
    public boolean retainBackBufferFromKeyframe(PlayerId playerId) {
        return delegate.retainBackBufferFromKeyframe(playerId);
    }
}
