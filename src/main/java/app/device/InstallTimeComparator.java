/*
 * Sorts app entries, which are maps holding a "package" string, first by the rank from the wrapped
 * UserAppFirstComparator, then by first-install time from the PackageManager.
 */
package app.device;

import android.content.pm.PackageManager;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders entries by UserAppFirstComparator rank, then by install time.
 */
public final class InstallTimeComparator implements Comparator {
    public final PackageManager packageManager;
    public final UserAppFirstComparator systemAppComparator;

    public InstallTimeComparator(UserAppFirstComparator systemAppComparator, PackageManager pm) {
        this.systemAppComparator = systemAppComparator;
        this.packageManager = pm;
    }

    // Ties are broken by first install time, newest first.
    @Override
    public final int compare(Object o1, Object o2) {
        Map a = (Map) o1;
        Map b = (Map) o2;
        int result = this.systemAppComparator.compare(a, b);
        if (result != 0) return result;

        PackageManager pm = this.packageManager;
        Object obj1 = b.get("package");
        String pkg1 = (obj1 instanceof String) ? (String) obj1 : null;
        // A missing package key or a failed lookup, such as for an uninstalled package, leaves
        // time 0, the oldest value, so among equal ranks such entries sort last.
        Long time1 = 0L;
        if (pkg1 != null) {
            try {
                time1 = pm.getPackageInfo(pkg1, 0).firstInstallTime;
            } catch (Throwable th) {
            }
        }

        Object obj2 = a.get("package");
        String pkg2 = (obj2 instanceof String) ? (String) obj2 : null;
        Long time2 = 0L;
        if (pkg2 != null) {
            try {
                time2 = pm.getPackageInfo(pkg2, 0).firstInstallTime;
            } catch (Throwable th) {
            }
        }

        // b's time is compared with a's, which reverses the natural order. With a installed at
        // 2000 and b at 1000, this is 1000 compareTo 2000 = -1, so a comes first.
        if (time1 != time2) return time1.compareTo(time2);
        return 0;
    }
}
