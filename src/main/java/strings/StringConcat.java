package strings;

public final class StringConcat {
   public static String concat(int value, String prefix) {
      return prefix + value;
   }
}
