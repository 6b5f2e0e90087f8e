/*
 * Splits a string into lines without their terminators, treating "\r\n", "\n" and "\r" each as one
 * break. hasNext finds the end of the current line once and caches it, and next returns that line
 * and moves past the break. An empty string yields one empty line, and a trailing break yields a
 * final empty line.
 */
package text;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class LineIterator implements Iterator {
   /**
    * 0 means the next line has not been found yet, 1 means a line is ready, and 2 means iteration
    * is finished.
    */
   public int state;
   /**
    * Start index of the line that next will return.
    */
   public int position;
   public int lineEnd;
   /**
    * hasNext stores the break length here, or -1 after the last line; next then turns it into the
    * start of the following line.
    */
   public int nextPosition;
   public final String text;

   public LineIterator(String text) {
      super();
      this.text = text;
   }

   public final boolean hasNext() {
      int state = this.state;
      if (state != 0) {
         return state == 1;
      }
      // length of the line break after the current line: 2 for "\r\n", 1 for '\n' or '\r', -1 at the end
      int delimiterLength = 2;
      if (this.nextPosition < 0) {
         this.state = 2;
         return false;
      }
      String text = this.text;
      int lineEnd = text.length();
      int index = this.position;
      int length = text.length();

      while (true) {
         if (index >= length) {
            delimiterLength = -1;
            break;
         }

         char ch = text.charAt(index);
         if (ch != '\n' && ch != '\r') {
            ++index;
            continue;
         }

         // In "a\r\nb" the "\r" is followed by "\n", so the length stays 2 and the line ends at
         // index 1.
         if (ch != '\r' || index + 1 >= text.length() || text.charAt(index + 1) != '\n') {
            delimiterLength = 1;
         }
         lineEnd = index;
         break;
      }

      this.state = 1;
      this.nextPosition = delimiterLength;
      this.lineEnd = lineEnd;
      return true;
   }

   public final Object next() {
      if (this.hasNext()) {
         this.state = 0;
         var lineEnd = this.lineEnd;
         var start = this.position;
         // Continuing "a\r\nb": position becomes 2 + 1 = 3. After "b", -1 is stored, so the next
         // hasNext stops.
         this.position = this.nextPosition + lineEnd;
         return this.text.subSequence(start, lineEnd).toString();
      } else {
         throw new NoSuchElementException();
      }
   }

   public final void remove() {
      throw new UnsupportedOperationException("Operation is not supported for read-only collection");
   }
}
