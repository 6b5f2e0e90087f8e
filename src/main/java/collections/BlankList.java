package collections;

import java.util.Collections;
import java.util.List;

public final class BlankList {
   public static final List INSTANCE = Collections.emptyList();
}
