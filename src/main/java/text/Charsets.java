/*
 * Exposes a shared UTF-8 Charset, which LauncherActivity uses to decode the boot id file.
 */
package text;

import intrinsics.Checks;

import java.nio.charset.Charset;

public abstract class Charsets {
   public static final Charset UTF8;

   static {
      Charset charset = Charset.forName("UTF-8");
      Checks.checkExpressionNotNull(charset, "forName(...)");
      UTF8 = charset;
      // The remaining lookups are not stored; each one only has to succeed for the class to finish
      // initializing.
      charset = Charset.forName("UTF-16");
      Checks.checkExpressionNotNull(charset, "forName(...)");
      charset = Charset.forName("UTF-16BE");
      Checks.checkExpressionNotNull(charset, "forName(...)");
      charset = Charset.forName("UTF-16LE");
      Checks.checkExpressionNotNull(charset, "forName(...)");
      charset = Charset.forName("US-ASCII");
      Checks.checkExpressionNotNull(charset, "forName(...)");
      charset = Charset.forName("ISO-8859-1");
      Checks.checkExpressionNotNull(charset, "forName(...)");
   }
}
