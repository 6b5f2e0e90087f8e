/*
 * Immutable value describing one audio track: an id, display label, language, selection flag and
 * optional stream properties. toList packs the fields in a fixed order, and both equals and
 * hashCode work on that list, so two messages match only when every field matches in its position.
 */
package app.playback;

import java.util.List;

import app.collections.CollectionUtils;

public final class AudioTrackMessage {

    public final String id;
    public final String label;
    public final String language;
    public final boolean isSelected;
    /**
     * Bitrate, sample rate and channel count are boxed Longs, so each may hold null, unlike the
     * primitive isSelected.
     */
    public final Long bitrate;
    public final Long sampleRate;
    public final Long channelCount;
    public final String codec;

    public AudioTrackMessage(
            String id,
            String label,
            String language,
            boolean isSelected,
            Long bitrate,
            Long sampleRate,
            Long channelCount,
            String codec
    ) {
        this.id = id;
        this.label = label;
        this.language = language;
        this.isSelected = isSelected;
        this.bitrate = bitrate;
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        this.codec = codec;
    }

    /**
     * This order is the order that equals and hashCode compare, so a new field must be added to
     * this list or equality will ignore it.
     */
    public List toList() {
        return CollectionUtils.listOf(
                id,
                label,
                language,
                isSelected,
                bitrate,
                sampleRate,
                channelCount,
                codec
        );
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof AudioTrackMessage)) return false;
        if (this == other) return true;
        return MediaUtils.deepEquals(this.toList(), ((AudioTrackMessage) other).toList());
    }

    @Override
    public int hashCode() {
        return this.toList().hashCode();
    }

    public String toString() {
        return "AudioTrackMessage(id=" + this.id + ", label=" + this.label + ", language=" + this.language +
                ", isSelected=" + this.isSelected + ", bitrate=" + this.bitrate +
                ", sampleRate=" + this.sampleRate + ", channelCount=" + this.channelCount +
                ", codec=" + this.codec + ")";
    }
}
