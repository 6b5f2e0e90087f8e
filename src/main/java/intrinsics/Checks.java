/*
 * Null checks that throw NullPointerException naming the parameter or expression, plus an equality
 * test that treats two nulls as equal and otherwise uses equals.
 */
package intrinsics;

import java.util.Objects;

public final class Checks {
   public static void checkParameterNotNull(Object value, String name) {
      if (value == null) {
         throw new NullPointerException("Parameter specified as non-null is null: " + name);
      }
   }

   public static void checkExpressionNotNull(Object value, String expression) {
      if (value == null) {
         throw new NullPointerException(expression + " must not be null");
      }
   }

   public static boolean areEqual(Object first, Object second) {
      return Objects.equals(first, second);
   }
}
