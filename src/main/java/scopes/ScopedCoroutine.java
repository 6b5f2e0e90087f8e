package scopes;

import jobs.JobStates;

/**
 * A coroutine scope's job: it completes with a proposed state, unless children are still running.
 */
public class ScopedCoroutine {
   public int pendingChildren;
   public Object state;

   /** Returns the final state, or AWAITING_CHILDREN while children run; the proposal is kept. */
   public Object makeCompleting(Object proposedState) {
      this.state = proposedState;
      return this.pendingChildren > 0 ? JobStates.AWAITING_CHILDREN : proposedState;
   }
}
