package collections;

import java.util.LinkedHashMap;
import java.util.Map;

import tuples.CharPair;

public final class Maps {
   /** A map in the pairs' order; a later pair replaces an earlier one with the same key. */
   public static Map mapOf(CharPair... pairs) {
      Map map = new LinkedHashMap(pairs.length * 2);
      for (CharPair pair : pairs) {
         map.put(pair.first, pair.second);
      }
      return map;
   }
}
