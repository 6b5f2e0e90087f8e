/*
 * Turns player callbacks into events on the sink's queue, flushing after each add: state changes,
 * loading changes, errors and the selected audio track. The first READY also calls the subclass's
 * onReady hook, guarded by hasReady. One error code is handled in place by seeking and preparing
 * again instead of being reported.
 */
package app.playback;

import androidx.annotation.NonNull;
import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.common.PlaybackException;
import androidx.media3.exoplayer.ExoPlayer;

import app.events.EventQueue;

public abstract class PlayerEventListener implements Player.Listener {
    public final ExoPlayer player;
    public final PlayerEventSink eventSink;

    /**
     * Set on the first READY and never reset here, so onReady runs at most once per listener, even
     * if the player idles and becomes ready again.
     */
    public boolean hasReady = false;

    public PlayerEventListener(final ExoPlayer player, final PlayerEventSink eventSink) {
        this.player = player;
        this.eventSink = eventSink;
    }

    public abstract void onReady();

    @Override
    public void onPlaybackStateChanged(final int playbackState) {
        final PlayerState playerState =
                switch (playbackState) {
                    case Player.STATE_IDLE -> PlayerState.IDLE;
                    case Player.STATE_BUFFERING -> PlayerState.BUFFERING;
                    case Player.STATE_READY -> {
                        if (!this.hasReady) {
                            this.hasReady = true;
                            // onReady is called before the READY state event is added to the
                            // queue.
                            this.onReady();
                        }
                        yield PlayerState.READY;
                    }
                    case Player.STATE_ENDED -> PlayerState.ENDED;
                    default -> PlayerState.UNKNOWN;
                };

        final EventQueue queue = this.eventSink.queue;
        queue.events.add(new PlayerStateEvent(playerState));
        queue.flush();
    }

    @Override
    public void onPlayerError(@NonNull final PlaybackException error) {
        // 1002: behind the live window, so return to the default position and prepare again.
        if (error.errorCode == 1002) {
            // For a live item, the default position that C.TIME_UNSET selects is the live edge;
            // nothing is queued for this error.
            player.seekTo(player.getCurrentMediaItemIndex(), C.TIME_UNSET);
            player.prepare();
            return;
        }

        final ErrorEvent errorEvent = new ErrorEvent();
        errorEvent.message = "Video player had error " + error;
        final EventQueue queue = this.eventSink.queue;
        queue.events.add(errorEvent);
        queue.flush();
    }

    @Override
    public void onLoadingChanged(final boolean isLoading) {
        final EventQueue queue = this.eventSink.queue;
        queue.events.add(new LoadingStateEvent(isLoading));
        queue.flush();
    }

    @Override
    public void onTracksChanged(@NonNull final Tracks tracks) {
        // Counts every group in the order returned, audio or not, so the index is the group's
        // position in tracks.getGroups(); for example, a video group followed by an audio group
        // with its second track selected gives the id 1_1.
        var selectedAudioGroupIndex = 0;

        for (final var groupInfo : tracks.getGroups()) {
            final var trackGroup = groupInfo.getMediaTrackGroup();
            if (trackGroup.type != C.TRACK_TYPE_AUDIO) {
                selectedAudioGroupIndex++;
                continue;
            }

            var selectedAudioTrackIndex = -1;
            var wasAudioFound = false;
            for (var trackIndex = 0; trackIndex < groupInfo.length; trackIndex++) {
                if (!groupInfo.isTrackSelected(trackIndex)) continue;
                selectedAudioTrackIndex = trackIndex;
                wasAudioFound = true;
                break;
            }
            if (!wasAudioFound) {
                selectedAudioGroupIndex++;
                continue;
            }

            final var selectedAudioTrackId = selectedAudioGroupIndex + "_" + selectedAudioTrackIndex;
            final EventQueue queue = this.eventSink.queue;
            queue.events.add(new AudioTrackChangedEvent(selectedAudioTrackId));
            queue.flush();
            // Stops at the first audio group with a selected track; later audio groups are not
            // examined.
            return;
        }

        // Reached when no audio group has a selected track, including when there are no groups; a
        // null id is queued to report this.
        final EventQueue queue = this.eventSink.queue;
        queue.events.add(new AudioTrackChangedEvent(null));
        queue.flush();
    }

}
