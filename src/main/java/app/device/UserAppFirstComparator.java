/*
 * Ranks app entries, which are maps holding a "package" string, so that user apps come first,
 * system or unresolvable apps next, and excluded packages last; lower ranks sort earlier.
 */
package app.device;

import android.content.pm.PackageManager;

import java.util.Comparator;
import java.util.Map;

public final class UserAppFirstComparator implements Comparator {
    public final PackageManager packageManager;

    public UserAppFirstComparator(PackageManager pm) {
        this.packageManager = pm;
    }

    // 0 for user apps, 1 for system apps or unknown packages, 2 for excluded packages.
    @Override
    public final int compare(Object o1, Object o2) {
        Map a = (Map) o1;
        Map b = (Map) o2;
        PackageManager pm = this.packageManager;
        Object obj1a = a.get("package");
        String pkg1a = (obj1a instanceof String) ? (String) obj1a : null;
        Integer priority1 = 1;
        // A missing or non-string package key keeps rank 1, as does a failed ApplicationInfo
        // lookup.
        if (pkg1a != null) {
            if (LauncherExclusions.excludedPackages.contains(pkg1a)) {
                priority1 = 2;
            } else {
                try {
                    int flags = pm.getApplicationInfo(pkg1a, 0).flags;
                    // A package is ranked as system (1) if either of the two tested flag bits is
                    // set, and otherwise as a user app (0).
                    priority1 = (flags & 1) != 0 || (flags & 128) != 0 ? 1 : 0;
                } catch (Throwable th) {
                }
            }
        }
        Object obj2a = b.get("package");
        String pkg2a = (obj2a instanceof String) ? (String) obj2a : null;
        Integer priority2 = 1;
        if (pkg2a != null) {
            if (!LauncherExclusions.excludedPackages.contains(pkg2a)) {
                try {
                    int flags = pm.getApplicationInfo(pkg2a, 0).flags;
                    priority2 = (flags & 1) != 0 || (flags & 128) != 0 ? 1 : 0;
                } catch (Throwable th) {
                }
            } else {
                priority2 = 2;
            }
        }
        // Ranks compare in ascending order. An excluded package (2) against a user app (0) returns
        // a positive value, so the excluded one sorts after.
        if (priority1 != priority2) return priority1.compareTo(priority2);
        return 0;
    }
}
