/*
 * Static helpers that tune playback to the device and the source. They cap video size and buffer
 * sizes on low-memory devices, seed a bandwidth meter from the last bitrate estimate, and decide
 * from a media URI's host and path whether a source is accepted. isLowMemoryDevice feeds both
 * applyResolution and createLoadControl, and the event classes use deepEquals for structural
 * equality. lastBitrateEstimate is shared mutable state: it is read when a meter is built, and
 * nothing in this class writes it.
 */
package app.playback;

import android.app.ActivityManager;
import android.content.Context;
import android.net.Uri;
import android.util.LruCache;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.util.Clock;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.LoadControl;
import androidx.media3.exoplayer.analytics.PlayerId;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.upstream.DefaultAllocator;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;

import intrinsics.Checks;

import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.ranges.IntProgression;
import kotlin.ranges.IntRange;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class MediaUtils {

    // Last measured bitrate estimate; seeds the bandwidth meter when positive.
    public static volatile long lastBitrateEstimate;
    /**
     * Process-wide LRU cache bounded at 16 entries, since the default LruCache sizeOf counts each
     * entry as one.
     */
    public static final LruCache sharedCache = new LruCache(16);

    /**
     * Low memory wins over the preference: such devices get 960x540 even when preferHigherThan720p
     * is true. Otherwise the 1280x720 cap is applied only when the flag is true, and when it is
     * false the selector's parameters, including any earlier cap, are left untouched.
     */
    public static void applyResolution(DefaultTrackSelector trackSelector, Context context, boolean preferHigherThan720p) {
        if (isLowMemoryDevice(context)) {
            trackSelector.setParameters(trackSelector.buildUponParameters().setMaxVideoSize(960, 540));
            return;
        }
        if (preferHigherThan720p) {
            trackSelector.setParameters(trackSelector.buildUponParameters().setMaxVideoSize(1280, 720));
        }
    }

    public static DefaultBandwidthMeter createBandwidthMeter(Context context, boolean preferHigherThan720p) {
        // A null context is passed to the builder as a null application context.
        Context applicationContext = context == null ? null : context.getApplicationContext();
        Clock clock = Clock.DEFAULT;
        // The builder starts from its per-network initial estimates for the device's country.
        DefaultBandwidthMeter.Builder builder = new DefaultBandwidthMeter.Builder(applicationContext);
        // Read once into a local, so the check and the scaled value use the same reading of the
        // volatile field.
        long estimate = lastBitrateEstimate;
        // Both branches replace the estimate of every network type.
        if (preferHigherThan720p) {
            builder.setInitialBitrateEstimate(400000L);
        } else if (estimate > 0) {
            // Seeds at 85% of the last estimate, e.g. 2,000,000 becomes 1,700,000. A zero or
            // negative estimate leaves the builder's own defaults.
            long initial = (long) (estimate * 0.85d);
            builder.setInitialBitrateEstimate(initial);
        }
        // Resetting on a network type change makes the meter fall back to its initial estimates
        // whenever the connection type changes.
        return builder.setSlidingWindowMaxWeight(2000).setClock(clock).setResetOnNetworkTypeChange(true).build();
    }

    /**
     * Structural equality: arrays, Lists and Maps are compared element by element, recursively.
     * Anything else is compared by Checks.areEqual.
     */
    public static boolean deepEquals(Object first, Object second) {
        // Primitive arrays match only an array of the same primitive type, so a byte[] against an
        // int[] is unequal. short[], float[], char[] and boolean[] fall through to
        // Checks.areEqual.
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
        // Both sides must be Object[]. An Object[] paired with a List skips this branch and the
        // List branch, and ends at Checks.areEqual.
        if ((first instanceof Object[]) && (second instanceof Object[])) {
            Object[] lhs = (Object[]) first;
            Object[] rhs = (Object[]) second;
            if (lhs.length != rhs.length) {
                return false;
            }
            // For length 0 the range is 0..-1, which is empty, so the loop runs zero times and two
            // empty arrays compare equal.
            IntProgression indices = new IntRange(0, lhs.length - 1);
            if (indices instanceof Collection) {
                Collection c = (Collection) indices;
                if (c.isEmpty()) {
                    return true;
                }
            }
            IntIterator it = indices.iterator();
            while (it.hasNext()) {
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
            // Indices come from the first list. Both sizes were checked equal above, so get on the
            // second list stays in range.
            IntProgression listIndices = CollectionsKt.getIndices((Collection) first);
            if (listIndices instanceof Collection) {
                Collection c2 = (Collection) listIndices;
                if (c2.isEmpty()) {
                    return true;
                }
            }
            IntIterator it2 = listIndices.iterator();
            while (it2.hasNext()) {
                int i2 = it2.nextInt();
                if (!deepEquals(lhs2.get(i2), rhs2.get(i2))) {
                    return false;
                }
            }
            return true;
        }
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
                    // Equal sizes, plus every left key present on the right with a deeply equal
                    // value, make the maps match. Keys are looked up with the right map's own
                    // containsKey, not with deepEquals.
                    if (!rhs3.containsKey(entry.getKey()) || !deepEquals(entry.getValue(), rhs3.get(entry.getKey()))) {
                        break;
                    }
                } else {
                    return true;
                }
            }
            return false;
        }
        // Scalars, nulls, sets and mismatched container kinds all end here.
        return Checks.areEqual(first, second);
    }

    /**
     * True if the system flags the device as low-RAM, or if total memory is positive and at most
     * 1610612736 bytes (1.5 GiB); e.g. a 2 GiB device is not low, and a reported total of 0 is
     * ignored. Any exception, including one from a null context, gives false.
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

    /**
     * Decides from the item's URI alone, so a missing configuration, URI or host gives false, and
     * so does an exception from a null item. One host matches with any path. A second host needs a
     * path ending in /guest.m3u8, or one under /hls/ ending in /master.m3u8: /hls/x/master.m3u8 is
     * true, /live/master.m3u8 is false. Hosts are compared ignoring case, paths are not.
     */
    public static boolean isTrustedSource(MediaItem media) {
        Uri uri;
        try {
            MediaItem.LocalConfiguration localConfiguration = media.localConfiguration;
            String host = null;
            if (localConfiguration == null) {
                uri = null;
            } else {
                uri = localConfiguration.uri;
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

    /**
     * Low-memory devices get half the buffer durations, 30 s min and 90 s max instead of 60 s and
     * 180 s, and a 10 s rebuffer threshold instead of 15 s. The 1.5 s start threshold and 30 s
     * back buffer are the same for both.
     */
    public static LoadControl createLoadControl(Context context, boolean lowBuffering) {
        boolean isLow = isLowMemoryDevice(context);
        int minVideoBuffer = isLow ? 30000 : 60000;
        int maxVideoBuffer = isLow ? 90000 : 180000;
        int bufferForPlaybackAfterRebufferMs = isLow ? 10000 : 15000;
        int bufferForPlaybackMs = 1500;
        // The pairs passed here keep minVideoBuffer at or above both playback thresholds and
        // maxVideoBuffer at or above minVideoBuffer. New values must keep that order.
        // 24 MiB on low-memory devices, otherwise 64 MiB.
        int targetBufferBytes = isLow ? 25165824 : 67108864;
        int backBufferDurationMs = 30000;
        // The allocator releases its memory on reset, because the first argument is true, and
        // hands out segments of the library's default size.
        DefaultAllocator allocator = new DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE);
        DefaultLoadControl base = new DefaultLoadControl.Builder()
                .setAllocator(allocator)
                .setBufferDurationsMs(minVideoBuffer, maxVideoBuffer, bufferForPlaybackMs, bufferForPlaybackAfterRebufferMs)
                .setTargetBufferBytes(targetBufferBytes)
                .setPrioritizeTimeOverSizeThresholds(false)
                .setBackBuffer(backBufferDurationMs, true)
                .setPlayerTargetBufferBytes(PlayerId.UNSET.name, 144179200)
                .build();
        if (lowBuffering) {
            // With lowBuffering the built control is wrapped in ForwardingLoadControl; otherwise
            // base is returned as is.
            return new ForwardingLoadControl(base);
        }
        return base;
    }
}
