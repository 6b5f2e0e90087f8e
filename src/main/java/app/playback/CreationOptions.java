/*
 * Immutable bundle of a media uri, a format hint, HTTP headers and a user agent; equality and
 * hashing compare the four fields as packed in order by toList.
 */
package app.playback;

import java.util.List;
import java.util.Map;

import app.collections.CollectionUtils;

public final class CreationOptions {

    public final String uri;
    public final FormatHint formatHint;
    /**
     * The map is kept by reference, not copied, so a caller that changes it afterwards also
     * changes what this object holds.
     */
    public final Map httpHeaders;
    public final String userAgent;

    public CreationOptions(String uri, FormatHint formatHint, Map httpHeaders, String userAgent) {
        this.uri = uri;
        this.formatHint = formatHint;
        this.httpHeaders = httpHeaders;
        this.userAgent = userAgent;
    }

    /**
     * Packs the fields in constructor order; equals and hashCode rely on this order.
     */
    public List toList() {
        return CollectionUtils.listOf(
                this.uri,
                this.formatHint,
                this.httpHeaders,
                this.userAgent
        );
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof CreationOptions)) return false;
        if (this == other) return true;
        return MediaUtils.deepEquals(this.toList(), ((CreationOptions) other).toList());
    }

    @Override
    public int hashCode() {
        return this.toList().hashCode();
    }

    public String toString() {
        return "CreationOptions(uri=" + this.uri + ", formatHint=" + this.formatHint +
                ", httpHeaders=" + this.httpHeaders + ", userAgent=" + this.userAgent + ")";
    }
}
