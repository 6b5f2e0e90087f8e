package app.collections;

import java.util.Arrays;
import java.util.List;

public final class CollectionUtils {
    /** A fixed-size list of the values in order; nulls keep their slots. */
    public static List listOf(Object... values) {
        return Arrays.asList(values);
    }
}
