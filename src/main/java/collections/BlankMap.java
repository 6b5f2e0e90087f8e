package collections;

import java.util.Collections;
import java.util.Map;

public final class BlankMap {
   public static final Map INSTANCE = Collections.emptyMap();
}
