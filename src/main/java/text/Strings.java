package text;

public final class Strings {
   /** Drops leading and trailing whitespace, as Character.isWhitespace sees it. */
   public static CharSequence trim(CharSequence text) {
      int start = 0;
      int end = text.length();
      while (start < end && Character.isWhitespace(text.charAt(start))) {
         start++;
      }
      while (end > start && Character.isWhitespace(text.charAt(end - 1))) {
         end--;
      }
      return text.subSequence(start, end);
   }
}
