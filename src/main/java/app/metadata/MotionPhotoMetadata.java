/*
 * Immutable Media3 metadata entry holding five longs: start positions and sizes for a photo part
 * and a video part, plus the photo's presentation timestamp in microseconds. Equality, hashing and
 * the text form all use the same five fields, so two instances built from equal values are
 * interchangeable as map keys.
 */
package app.metadata;

import androidx.media3.common.Metadata;

public final class MotionPhotoMetadata implements Metadata.Entry {
    public final long photoPresentationTimestampUs;
    public final long photoSize;
    public final long photoStartPosition;
    public final long videoSize;
    public final long videoStartPosition;

    /**
     * Parameters come in photo-then-video order, with the photo timestamp third, which differs
     * from the field declaration order. equals, hashCode and toString all follow this constructor
     * order.
     */
    public MotionPhotoMetadata(long photoStartPosition, long photoSize, long photoPresentationTimestampUs, long videoStartPosition, long videoSize) {
        this.photoStartPosition = photoStartPosition;
        this.photoSize = photoSize;
        this.photoPresentationTimestampUs = photoPresentationTimestampUs;
        this.videoStartPosition = videoStartPosition;
        this.videoSize = videoSize;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The class must match exactly, so an object of any other type, even one with equal
        // numbers, is never equal.
        if (obj == null || MotionPhotoMetadata.class != obj.getClass()) {
            return false;
        }
        MotionPhotoMetadata motionPhotoMetadata = (MotionPhotoMetadata) obj;
        return (this.photoStartPosition == motionPhotoMetadata.photoStartPosition) && (this.photoSize == motionPhotoMetadata.photoSize) && (this.photoPresentationTimestampUs == motionPhotoMetadata.photoPresentationTimestampUs) && (this.videoStartPosition == motionPhotoMetadata.videoStartPosition) && (this.videoSize == motionPhotoMetadata.videoSize);
    }

    public final int hashCode() {
        // 527 is 17 * 31. Each field is added to the running value, which is then multiplied by
        // 31, and int overflow wraps silently. Changing this order changes every hash but not
        // equality.
        int result = (Long.hashCode(this.photoStartPosition) + 527) * 31;
        result = (Long.hashCode(this.photoSize) + result) * 31;
        result = (Long.hashCode(this.photoPresentationTimestampUs) + result) * 31;
        result = (Long.hashCode(this.videoStartPosition) + result) * 31;
        return Long.hashCode(this.videoSize) + result;
    }

    public final String toString() {
        long photoStartPosition = this.photoStartPosition;
        long photoSize = this.photoSize;
        long photoPresentationTimestampUs = this.photoPresentationTimestampUs;
        long videoStartPosition = this.videoStartPosition;
        long videoSize = this.videoSize;
        // 205 is only the initial capacity; the builder grows if large values make the text
        // longer.
        StringBuilder sb = new StringBuilder(205);
        sb.append("Motion photo metadata: photoStartPosition=");
        sb.append(photoStartPosition);
        sb.append(", photoSize=");
        sb.append(photoSize);
        sb.append(", photoPresentationTimestampUs=");
        sb.append(photoPresentationTimestampUs);
        sb.append(", videoStartPosition=");
        sb.append(videoStartPosition);
        sb.append(", videoSize=");
        sb.append(videoSize);
        return sb.toString();
    }
}
