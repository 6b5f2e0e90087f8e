package boxes;

/** An MP4 box of the given four-character type. */
public abstract class Box {
   public final int type;

   public Box(int type) {
      this.type = type;
   }
}
