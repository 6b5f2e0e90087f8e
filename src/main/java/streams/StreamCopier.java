package streams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamCopier {
   /** Copies every remaining byte; neither stream is closed. Returns the count. */
   public static long copy(InputStream in, OutputStream out) throws IOException {
      return in.transferTo(out);
   }
}
