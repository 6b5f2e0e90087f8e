/*
 * Immutable snapshot of one audio track, addressed by a group index and a track index, plus its
 * label, language, selection flag and optional stream properties. toList fixes the field order
 * that equals and hashCode compare, so two snapshots match only when every field is equal in its
 * position.
 */
package app.playback;

import java.util.List;

import app.collections.CollectionUtils;

public final class ExoPlayerAudioTrackData {

    /**
     * Both indexes are primitive longs, so unlike the optional fields below they can never be
     * null.
     */
    public final long groupIndex;
    public final long trackIndex;
    public final String label;
    public final String language;
    public final boolean isSelected;
    /**
     * The optional properties are boxed Longs and may be null, unlike the primitive indexes and
     * flag.
     */
    public final Long bitrate;
    public final Long sampleRate;
    public final Long channelCount;
    public final String codec;

    public ExoPlayerAudioTrackData(
            long groupIndex,
            long trackIndex,
            String label,
            String language,
            boolean isSelected,
            Long bitrate,
            Long sampleRate,
            Long channelCount,
            String codec
    ) {
        this.groupIndex = groupIndex;
        this.trackIndex = trackIndex;
        this.label = label;
        this.language = language;
        this.isSelected = isSelected;
        this.bitrate = bitrate;
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        this.codec = codec;
    }

    /**
     * The two indexes are autoboxed to Long here; keep this order in step with the constructor,
     * since equality compares by position.
     */
    public List toList() {
        return CollectionUtils.listOf(
                this.groupIndex,
                this.trackIndex,
                this.label,
                this.language,
                this.isSelected,
                this.bitrate,
                this.sampleRate,
                this.channelCount,
                this.codec
        );
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ExoPlayerAudioTrackData)) return false;
        if (this == other) return true;
        return MediaUtils.deepEquals(this.toList(), ((ExoPlayerAudioTrackData) other).toList());
    }

    @Override
    public int hashCode() {
        return this.toList().hashCode();
    }

    public String toString() {
        return "ExoPlayerAudioTrackData(groupIndex=" + this.groupIndex + ", trackIndex=" + this.trackIndex +
                ", label=" + this.label + ", language=" + this.language + ", isSelected=" + this.isSelected +
                ", bitrate=" + this.bitrate + ", sampleRate=" + this.sampleRate + ", channelCount=" + this.channelCount +
                ", codec=" + this.codec + ")";
    }
}
