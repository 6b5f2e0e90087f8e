package app.device;

import java.util.Collections;
import java.util.Set;

/**
 * Holds a fixed one-entry set; Collections.singleton cannot be modified.
 */
public abstract class LauncherExclusions {
    // Packages that always sort after the other home apps.
    public static final Set excludedPackages;

    static {
        Set singleton = Collections.singleton("com.tcl.tv");
        excludedPackages = singleton;
    }
}
