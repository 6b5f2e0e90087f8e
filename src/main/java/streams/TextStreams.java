package streams;

import java.io.IOException;
import java.io.Reader;

public abstract class TextStreams {
   /** Reads the rest of the reader; the caller closes it. */
   public static String readText(Reader reader) throws IOException {
      StringBuilder text = new StringBuilder();
      char[] buffer = new char[8192];
      for (int count; (count = reader.read(buffer)) >= 0; ) {
         text.append(buffer, 0, count);
      }
      return text.toString();
   }
}
