package jobs;

public final class JobStates {
   /** makeCompleting's answer while children are still running. */
   public static final Object AWAITING_CHILDREN = new Object() {
      @Override
      public String toString() {
         return "AWAITING_CHILDREN";
      }
   };

   /** The value a completed state stands for; states here are kept unboxed. */
   public static Object unbox(Object state) {
      return state;
   }
}
