/*
 * Immutable Media3 metadata entry carrying a single presentation time in microseconds, with
 * value-based equality, hashing and a one-line text form.
 */
package app.metadata;

import androidx.media3.common.Metadata;

public final class ThumbnailMetadata implements Metadata.Entry {
    public final long presentationTimeUs;

    public ThumbnailMetadata(long presentationTimeUs) {
        this.presentationTimeUs = presentationTimeUs;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || ThumbnailMetadata.class != obj.getClass()) {
            return false;
        }
        return this.presentationTimeUs == ((ThumbnailMetadata) obj).presentationTimeUs;
    }

    public final int hashCode() {
        // 527 (17 * 31) is added to the field's hash, so equal times always give equal hashes.
        return Long.hashCode(this.presentationTimeUs) + 527;
    }

    public final String toString() {
        return "ThumbnailMetadata: presentationTimeUs=" + this.presentationTimeUs;
    }
}
