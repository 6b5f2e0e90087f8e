package app.tracks;

public final class TrackIds {
    /** A "group_track" id without surrounding blanks; no id at all becomes the empty id. */
    public static String normalize(String id) {
        return id == null ? "" : id.trim();
    }
}
