package app.playback;

import android.app.ActivityManager;
import android.content.Context;
import android.net.Uri;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Shared playback configuration helpers: track selector limits, bandwidth meter seeding, load
 * control sizing, structural equality and the low-memory and source checks they rely on.
 */
public abstract class MediaUtils {

    // Last measured bitrate estimate; seeds the bandwidth meter when positive.
    public static volatile long lastBitrateEstimate;
    public static final A0.E_2 sharedCache = new A0.E_2(16);

    /**
     * Low-memory devices take the 960/540 pair and return early, so preferHigherThan720p is
     * ignored there. With neither condition true, the selector's parameters are left unchanged.
     */
    public static void applyResolution(R0.s_2 trackSelector, Context context, boolean preferHigherThan720p) {
        if (isLowMemoryDevice(context)) {
            R0.l parameters;
            // The current parameters are read under the selector's lock, then rebuilt and set
            // again with h.
            synchronized (trackSelector.c) {
                parameters = trackSelector.f;
            }
            R0.k builder = new R0.k(parameters);
            builder.a = 960;
            builder.b = 540;
            trackSelector.h(new R0.l(builder));
            return;
        }
        if (preferHigherThan720p) {
            R0.l parameters2;
            synchronized (trackSelector.c) {
                parameters2 = trackSelector.f;
            }
            R0.k builder2 = new R0.k(parameters2);
            builder2.a = 1280;
            builder2.b = 720;
            trackSelector.h(new R0.l(builder2));
        }
    }

    public static S0.h_2 createBandwidthMeter(Context context, boolean preferHigherThan720p) {
        // Long.MIN_VALUE + 1 is used as the initial value for every key except 0.
        Long l = -9223372036854775807L;
        Context applicationContext = context == null ? null : context.getApplicationContext();
        u0.A_2 clock = u0.A_2.a;
        HashMap<Integer, Long> initialBitrateEstimates = new HashMap<>(8);
        initialBitrateEstimates.put(0, 1000000L);
        initialBitrateEstimates.put(2, l);
        initialBitrateEstimates.put(3, l);
        initialBitrateEstimates.put(4, l);
        initialBitrateEstimates.put(5, l);
        initialBitrateEstimates.put(10, l);
        initialBitrateEstimates.put(9, l);
        initialBitrateEstimates.put(7, l);
        // Read the volatile once so the check and the scaling below use the same value.
        long estimate = lastBitrateEstimate;
        // Both branches only replace values of existing keys, so iterating keySet while calling
        // put does not modify the map structurally and cannot throw
        // ConcurrentModificationException.
        if (preferHigherThan720p) {
            Set<Integer> keys = initialBitrateEstimates.keySet();
            for (Integer key : keys) {
                initialBitrateEstimates.put(key, 400000L);
            }
        } else if (estimate > 0) {
            // Scales the last estimate to 85% for every key, e.g. 2,000,000 becomes 1,700,000. A
            // zero or negative estimate keeps the defaults above.
            long initial = (long) (estimate * 0.85d);
            Set<Integer> keys2 = initialBitrateEstimates.keySet();
            for (Integer key2 : keys2) {
                initialBitrateEstimates.put(key2, Long.valueOf(initial));
            }
        }
        return new S0.h_2(applicationContext, initialBitrateEstimates, 2000, clock, true);
    }

    /**
     * Structural equality: arrays, Lists and Maps are compared element by element, recursively.
     * Anything else is compared by W3.g_2.a.
     */
    public static boolean deepEquals(Object first, Object second) {
        // A primitive array equals only an array of the same primitive type. Other primitive array
        // types fall through to the final comparison.
        if (first instanceof byte[]) {
            if (second instanceof byte[]) {
                return Arrays.equals((byte[]) first, (byte[]) second);
            }
            return false;
        }
        if (first instanceof int[]) {
            if (second instanceof int[]) {
                return Arrays.equals((int[]) first, (int[]) second);
            }
            return false;
        }
        if (first instanceof long[]) {
            if (second instanceof long[]) {
                return Arrays.equals((long[]) first, (long[]) second);
            }
            return false;
        }
        if (first instanceof double[]) {
            if (second instanceof double[]) {
                return Arrays.equals((double[]) first, (double[]) second);
            }
            return false;
        }
        if ((first instanceof Object[]) && (second instanceof Object[])) {
            Object[] lhs = (Object[]) first;
            Object[] rhs = (Object[]) second;
            if (lhs.length != rhs.length) {
                return false;
            }
            // Index range 0..length-1. For empty arrays that range is empty, and the early return
            // treats two empty arrays as equal.
            Z3.a_2 indices = new Z3.c_2(0, lhs.length - 1, 1);
            if (indices instanceof Collection) {
                Collection c = (Collection) indices;
                if (c.isEmpty()) {
                    return true;
                }
            }
            Z3.b_2 it = (Z3.b_2) indices.iterator();
            while (it.s) {
                int i = it.nextInt();
                if (!deepEquals(lhs[i], rhs[i])) {
                    return false;
                }
            }
            return true;
        }
        if ((first instanceof List) && (second instanceof List)) {
            List lhs2 = (List) first;
            List rhs2 = (List) second;
            if (lhs2.size() != rhs2.size()) {
                return false;
            }
            Z3.a_2 listIndices = K3.j_2.P((Collection) first);
            if (listIndices instanceof Collection) {
                Collection c2 = (Collection) listIndices;
                if (c2.isEmpty()) {
                    return true;
                }
            }
            Z3.b_2 it2 = (Z3.b_2) listIndices.iterator();
            while (it2.s) {
                int i2 = it2.nextInt();
                if (!deepEquals(lhs2.get(i2), rhs2.get(i2))) {
                    return false;
                }
            }
            return true;
        }
        // Sizes match and every lhs key is present in rhs with a deeply equal value, so the two
        // key sets are identical.
        if ((first instanceof Map) && (second instanceof Map)) {
            Map lhs3 = (Map) first;
            Map rhs3 = (Map) second;
            if (lhs3.size() != rhs3.size()) {
                return false;
            }
            Iterator it3 = lhs3.entrySet().iterator();
            while (true) {
                if (it3.hasNext()) {
                    Map.Entry entry = (Map.Entry) it3.next();
                    if (!rhs3.containsKey(entry.getKey()) || !deepEquals(entry.getValue(), rhs3.get(entry.getKey()))) {
                        break;
                    }
                } else {
                    return true;
                }
            }
            return false;
        }
        return W3.g_2.a(first, second);
    }

    /**
     * A device counts as low-memory if the platform flags it as low RAM or its total memory is at
     * most 1,610,612,736 bytes (1.5 GiB). Any exception, or an unknown total of 0, yields false.
     */
    public static boolean isLowMemoryDevice(Context context) {
        try {
            Object systemService = context.getSystemService("activity");
            ActivityManager am = systemService instanceof ActivityManager ? (ActivityManager) systemService : null;
            if (am == null) {
                return false;
            }
            if (am.isLowRamDevice()) {
                return true;
            }
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(info);
            if (info.totalMem > 0 && info.totalMem <= 1610612736) {
                return true;
            }
        } catch (Throwable th) {
        }
        return false;
    }

    public static boolean isTrustedSource(r0.w_2 media) {
        Uri uri;
        try {
            r0.t_2 localConfiguration = media.b;
            String host = null;
            if (localConfiguration == null) {
                uri = null;
            } else {
                uri = localConfiguration.a;
            }
            if (uri != null) {
                host = uri.getHost();
            }
            if (host == null) {
                return false;
            }
            if (host.equalsIgnoreCase("cdn.media.example")) {
                return true;
            }
            String path = uri.getPath();
            if (!host.equalsIgnoreCase("api.media.example") || path == null) {
                return false;
            }
            return path.endsWith("/guest.m3u8") ? true : (path.startsWith("/hls/") && path.endsWith("/master.m3u8")) ? true : path.endsWith("/guest.m3u8");
        } catch (Throwable th) {
            return false;
        }
    }

    public static y0.I_2 createLoadControl(Context context, boolean lowBuffering) {
        boolean isLow = isLowMemoryDevice(context);
        HashMap targetBufferSizeMap = new HashMap<>();
        targetBufferSizeMap.put(z0.m_2.c.a, 144179200);
        // Low-memory devices halve the buffer windows: 30 s / 90 s instead of 60 s / 180 s, and 10
        // s instead of 15 s after a rebuffer.
        int minVideoBuffer = isLow ? 30000 : 60000;
        int maxVideoBuffer = isLow ? 90000 : 180000;
        int minPlaybackRebuffer = isLow ? 10000 : 15000;
        int minRebufferPlayback = 1500;
        s4.b_2.x(!false);
        // The pairs passed here keep minVideoBuffer at or above both playback thresholds and
        // maxVideoBuffer at or above minVideoBuffer. New values must keep that order.
        y0.g_2.k("bufferForPlaybackMs", minRebufferPlayback, "0", 0);
        y0.g_2.k("bufferForPlaybackAfterRebufferMs", minPlaybackRebuffer, "0", 0);
        y0.g_2.k("minBufferMs", minVideoBuffer, "bufferForPlaybackMs", minRebufferPlayback);
        y0.g_2.k("minBufferMs", minVideoBuffer, "bufferForPlaybackAfterRebufferMs", minPlaybackRebuffer);
        y0.g_2.k("maxBufferMs", maxVideoBuffer, "minBufferMs", minVideoBuffer);
        // 24 MiB on low-memory devices, otherwise 64 MiB.
        int targetBufferBytes = isLow ? 25165824 : 67108864;
        int backBufferDurationMs = 30000;
        s4.b_2.x(!false);
        s4.b_2.x(!false);
        y0.g_2.k("backBufferDurationMs", backBufferDurationMs, "0", 0);
        s4.b_2.x(!false);
        s4.b_2.x(!false);
        S0.f_2 allocator = new S0.f_2();
        y0.g_2 base = new y0.g_2(allocator, minVideoBuffer, minVideoBuffer, maxVideoBuffer, maxVideoBuffer, minRebufferPlayback, minRebufferPlayback, minPlaybackRebuffer, minPlaybackRebuffer, targetBufferBytes, false, false, backBufferDurationMs, true, targetBufferSizeMap);
        // With lowBuffering, the same configured control is wrapped rather than replaced.
        if (lowBuffering) {
            return new ForwardingLoadControl(base);
        }
        return base;
    }
}
