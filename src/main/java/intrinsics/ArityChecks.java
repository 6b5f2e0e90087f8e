package intrinsics;

import functions.TwoArgFunction;

public final class ArityChecks {
   /** Fails with ClassCastException unless the function takes the given number of arguments. */
   public static void checkArity(int arity, Object function) {
      if (arity != 2 || !(function instanceof TwoArgFunction)) {
         throw new ClassCastException(function + " cannot be cast to a function of arity " + arity);
      }
   }
}
