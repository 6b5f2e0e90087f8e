package launcher;

/**
 * Told when the boot intro has been taken down.
 */
public interface LaunchAction {
   void invoke();
}
