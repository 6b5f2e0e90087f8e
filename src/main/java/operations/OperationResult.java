package operations;

/** Where an operation's outcome goes. */
public interface OperationResult {
   void success(Object result);

   void fail(Object details, String code);
}
