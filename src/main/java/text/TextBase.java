/*
 * Provides an abstract subclass of TextStreams that adds no members of its own.
 */
package text;

import streams.TextStreams;

public abstract class TextBase extends TextStreams {
   public TextBase() {
      super();
   }
}
