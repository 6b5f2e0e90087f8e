package suspension;

public final class SuspendState {
   /** Returned by a block that suspended instead of producing a value. */
   public static final Object COROUTINE_SUSPENDED = new Object() {
      @Override
      public String toString() {
         return "COROUTINE_SUSPENDED";
      }
   };
}
