// Stand-in for the reply Flutter sends back to Dart: it keeps the answer for the Dart side to read.
package reply;

import messaging.CallResult;

public final class ReplySink implements CallResult {
   public boolean replied;
   public boolean notImplemented;
   public Object result;

   @Override
   public void success(Object result) {
      this.replied = true;
      this.result = result;
   }

   @Override
   public void notImplemented() {
      this.replied = true;
      this.notImplemented = true;
   }

   @Override
   public String toString() {
      return this.notImplemented ? "notImplemented" : this.replied ? String.valueOf(this.result) : "(no reply yet)";
   }
}
