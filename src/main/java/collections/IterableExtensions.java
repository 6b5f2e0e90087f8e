package collections;

import java.util.ArrayList;
import java.util.List;

public final class IterableExtensions {
   /** A new list with the elements in iteration order. */
   public static List toList(Iterable iterable) {
      List list = new ArrayList();
      for (Object element : iterable) {
         list.add(element);
      }
      return list;
   }
}
