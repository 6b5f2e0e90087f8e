/*
 * Collects static device helpers: checks for home-launcher status and device ownership, image
 * decoding with EXIF rotation, emission of subtitle cues, tooltip setup, and an undispatched
 * coroutine start. shouldShowLauncherOptIn combines isDefaultHome, isDeviceOwner,
 * listOtherHomePackages and a stored opt-in flag. The abstract part forwards success and fail to
 * the OperationResult from getOperationResult, and it reads call arguments through getArgument,
 * which subclasses supply.
 */
package app.device;

import android.app.admin.DevicePolicyManager;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;

import androidx.exifinterface.media.ExifInterface;
import androidx.media3.common.util.Consumer;
import androidx.media3.extractor.text.CuesWithTiming;
import androidx.media3.extractor.text.Subtitle;
import androidx.media3.extractor.text.SubtitleParser;

import kotlin.jvm.functions.Function2;

import intrinsics.Checks;
import kotlin.jvm.internal.TypeIntrinsics;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import jobs.FailedCompletion;
import jobs.JobStates;

import kotlin.collections.CollectionsKt;

import operations.OperationResult;

import scopes.ScopedCoroutine;

import kotlin.coroutines.intrinsics.IntrinsicsKt;

import tooltip.TooltipApi26;
import tooltip.TooltipHelper;

public abstract class PlatformUtils implements OperationResult {
    /**
     * Chooses the toString format: only kind 1 has its own format, and every other value uses the
     * default.
     */
    public final int kind;

    public PlatformUtils(int i) {
        this.kind = i;
    }

    public static boolean isDefaultHome(Context context) {
        try {
            // On API 29 and later, holding the home role is enough. A role that is not held, or
            // any exception, falls through to the intent check.
            if (Build.VERSION.SDK_INT >= 29) {
                RoleManager roleManager = context.getSystemService(RoleManager.class);
                if (roleManager != null && SurfaceCompat.isHomeRoleHeld(roleManager)) {
                    return true;
                }
            }
        } catch (Throwable th) {
        }
        try {
            // The fallback resolves the HOME intent to its activity and compares that package with
            // this app's. A null result or any exception gives false.
            Intent intent = new Intent("android.intent.action.MAIN").addCategory("android.intent.category.HOME");
            ResolveInfo info = context.getPackageManager().resolveActivity(intent, 65536);
            ActivityInfo activityInfo = info != null ? info.activityInfo : null;
            String packageName = activityInfo != null ? activityInfo.packageName : null;
            return Checks.areEqual(packageName, context.getPackageName());
        } catch (Throwable th) {
            return false;
        }
    }

    public static Bitmap decodeImage(byte[] bytes, int length, int maxSize) throws IOException {
        BitmapFactory.Options options = null;
        // A maxSize of -1 decodes at full size. Otherwise a bounds-only pass reads the dimensions
        // without allocating pixels.
        if (maxSize != -1) {
            options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, length, options);
            int larger = Math.max(options.outWidth, options.outHeight);
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            // The sample size doubles until the larger side fits. For 4000x3000 with maxSize 1000,
            // larger goes 4000→2000 (size 2)→1000 (size 4) and stops because 1000 is not above
            // 1000, so the result is about 1000x750.
            while (larger > maxSize) {
                larger /= 2;
                options.inSampleSize *= 2;
            }
        }
        Bitmap decodedBitmap = BitmapFactory.decodeByteArray(bytes, 0, length, options);
        if (options != null) options.inSampleSize = 1;
        // A null bitmap means the decoder could not read the bytes, and this is reported as an
        // exception instead of returned.
        if (decodedBitmap == null) {
            throw new IllegalStateException("Could not decode image data");
        }
        ExifInterface exifReader;
        try (ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes)) {
            exifReader = new ExifInterface(byteArrayInputStream);
        }

        String orientation = exifReader.getAttribute("Orientation");
        // A missing or non-numeric Orientation tag counts as 1, meaning no rotation.
        int orientationRaw = 1;
        if (orientation != null) {
            try {
                orientationRaw = Integer.parseInt(orientation);
            } catch (NumberFormatException ignored) {
            }
        }

        int rotateDegrees = 0;
        // Only these six values rotate the image; any other value returns the decoded bitmap
        // unchanged.
        switch (orientationRaw) {
            case 3:
            case 4:
                rotateDegrees = 180;
                break;
            case 5:
            case 8:
                rotateDegrees = 270;
                break;
            case 6:
            case 7:
                rotateDegrees = 90;
                break;
        }
        if (rotateDegrees == 0) {
            return decodedBitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate((float) rotateDegrees);
        // A new bitmap is drawn through the rotation matrix, so width and height swap for 90 and
        // 270 degrees.
        return Bitmap.createBitmap(decodedBitmap, 0, 0, decodedBitmap.getWidth(), decodedBitmap.getHeight(), matrix, false);
    }

    public static boolean isDeviceOwner(Context context) {
        // The result is false when the service is unavailable or any call throws.
        try {
            DevicePolicyManager systemService = context.getSystemService(DevicePolicyManager.class);
            if (systemService == null) return false;
            return systemService.isDeviceOwnerApp(context.getPackageName());
        } catch (Throwable th) {
        }
        return false;
    }

    public static void emitSegment(Subtitle group, int currentIndex, Consumer<CuesWithTiming> output) {
        // The cues active at event i last until event i+1. With event times 0, 2000 and 5000 µs,
        // index 1 gives start 2000 and duration 3000.
        long start = group.getEventTime(currentIndex);
        List formats = group.getCues(start);
        if (formats.isEmpty()) return;

        // The last event has no later event to end its cues, so non-empty cues there throw; empty
        // cues already returned above.
        if (currentIndex == group.getEventTimeCount() - 1) {
            throw new IllegalStateException();
        }
        long duration = group.getEventTime(currentIndex + 1) - group.getEventTime(currentIndex);
        // Two events at the same time give duration 0, which is skipped.
        if (duration > 0) {
            output.accept(new CuesWithTiming(formats, start, duration));
        }
    }

    public static List listOtherHomePackages(Context context) {
        Intent intent = new Intent("android.intent.action.MAIN").addCategory("android.intent.category.HOME");
        try {
            PackageManager pm = context.getPackageManager();
            // Every activity that answers the HOME intent is found, and then the app's own package
            // and the two settings packages are filtered out.
            List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);
            ArrayList packageNames = new ArrayList(activities.size());
            Iterator<ResolveInfo> it = activities.iterator();
            while (it.hasNext()) {
                packageNames.add(it.next().activityInfo.packageName);
            }
            ArrayList otherPackages = new ArrayList();
            Iterator it2 = packageNames.iterator();
            while (it2.hasNext()) {
                String packageName = (String) it2.next();
                if (!Checks.areEqual(packageName, context.getPackageName())
                        && !Checks.areEqual(packageName, "com.android.settings")
                        && !Checks.areEqual(packageName, "com.android.tv.settings")) {
                    otherPackages.add(packageName);
                }
            }
            // The LinkedHashSet drops duplicates, such as an app with several home activities,
            // while keeping query order. Any failure yields an empty list.
            return CollectionsKt.toList(new LinkedHashSet(otherPackages));
        } catch (Throwable th) {
            return CollectionsKt.emptyList();
        }
    }

    public static void setTooltipText(View view, CharSequence tooltipText) {
        // API 26 and later use the platform tooltip. Older versions go through TooltipHelper,
        // whose static pending and active helpers are shared across views.
        if (Build.VERSION.SDK_INT >= 26) {
            TooltipApi26.setTooltipText(view, tooltipText);
            return;
        }
        // A pending tooltip for this same view is cancelled first, whether the text is being set
        // or cleared.
        TooltipHelper currentHelper = TooltipHelper.pendingHelper;
        if (currentHelper != null && currentHelper.anchor == view) {
            TooltipHelper.setPendingHelper(null);
        }
        // Null or empty text hides this view's visible tooltip and removes the long-click and
        // hover hooks.
        if (TextUtils.isEmpty(tooltipText)) {
            TooltipHelper otherHelper = TooltipHelper.activeHelper;
            if (otherHelper != null && otherHelper.anchor == view) {
                otherHelper.hide();
            }
            view.setOnLongClickListener(null);
            view.setLongClickable(false);
            view.setOnHoverListener(null);
            return;
        }
        // The new helper is not stored here.
        new TooltipHelper(view, tooltipText);
    }

    public static boolean shouldShowLauncherOptIn(Context context) {
        // Only televisions can get true. In order, the checks are: default home, device owner,
        // stored opt-in flag, and finally whether no other home app is installed.
        boolean isTelevision = DeviceCapabilities.isTelevision(context);
        boolean shouldShowOptIn = false;
        if (isTelevision) {
            if (isDefaultHome(context)) {
                boolean isOptedIn = false;
                try {
                    // The "flutter." key prefix in "FlutterSharedPreferences" is the Flutter
                    // shared_preferences plugin's storage, so Dart code sees this key as
                    // launcher_opt_in.
                    SharedPreferences prefs = context.getSharedPreferences("FlutterSharedPreferences", 0);
                    isOptedIn = prefs.getBoolean("flutter.launcher_opt_in", false);
                } catch (Throwable th) {
                }
                // While the app is default home, the opt-in is saved as true, so later checks
                // still return true after another launcher becomes default.
                if (!isOptedIn) {
                    try {
                        SharedPreferences prefs = context.getSharedPreferences("FlutterSharedPreferences", 0);
                        prefs.edit().putBoolean("flutter.launcher_opt_in", true).apply();
                    } catch (Throwable th) {
                    }
                }
                return true;
            }
            // Device ownership returns true without writing the stored flag.
            if (isDeviceOwner(context)) return true;
            try {
                SharedPreferences prefs = context.getSharedPreferences("FlutterSharedPreferences", 0);
                shouldShowOptIn = prefs.getBoolean("flutter.launcher_opt_in", false);
            } catch (Throwable th) {
            }
            if (!shouldShowOptIn) {
                // Without a stored opt-in, the result is true only when no other home app is
                // installed.
                return PlatformUtils.listOtherHomePackages(context).isEmpty();
            }
            return true;
        }
        return false;
    }

    /**
     * Runs block at once on the calling thread with receiver and coroutine, and completes the
     * coroutine directly if the block does not suspend.
     */
    public static final Object runUndispatched(ScopedCoroutine coroutine, ScopedCoroutine receiver, Function2 block) {
        try {
            Object result;
            try {
                TypeIntrinsics.beforeCheckcastToFunctionOfArity(block, 2);
                result = block.invoke(receiver, coroutine);
            } catch (Throwable e) {
                // A thrown exception becomes a failed completion, so it goes through the same
                // completion path as a normal result.
                result = new FailedCompletion(e, false);
            }
            Object outcome = IntrinsicsKt.getCOROUTINE_SUSPENDED();
            // COROUTINE_SUSPENDED means the block will resume later, so it is returned as is and
            // nothing is completed yet.
            if (result != outcome) {
                Object state = coroutine.makeCompleting(result);
                // While children are still running, the suspended marker is returned. A failed
                // final state rethrows its cause, and any other state is unboxed and returned as
                // the value.
                if (state != JobStates.AWAITING_CHILDREN) {
                    if (state instanceof FailedCompletion) {
                        throw ((FailedCompletion) state).cause;
                    }
                    outcome = JobStates.unbox(state);
                }
            }
            return outcome;
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Emits cues from outputOptions.startTimeUs onward, and also the earlier ones when
     * outputAllCues is set. With events 0, 1000, 3000 and start 1500, it emits (1500, 1500), then
     * segment 2, then (0, 1000) and (1000, 500).
     */
    public static void emitCues(Subtitle group, SubtitleParser.OutputOptions outputOptions, Consumer<CuesWithTiming> output) {
        long startTime = outputOptions.startTimeUs;
        int index = 0;
        int startIndex;
        // -9223372036854775807L marks an unset start time.
        if (startTime == -9223372036854775807L) {
            startIndex = 0;
        } else {
            startIndex = group.getNextEventTimeIndex(startTime);
            // -1 means no event lies after startTime, so the index moves past the last event.
            if (startIndex == -1) {
                startIndex = group.getEventTimeCount();
            }
            // Stepping back includes an event that falls exactly on startTime. For start 1000 in
            // the example, the index becomes 1 and no partial piece is emitted.
            if (startIndex > 0 && group.getEventTime(startIndex - 1) == startTime) {
                startIndex--;
            }
        }
        boolean emittedPartial = false;
        // When startTime falls inside a segment, the part from startTime up to the next event is
        // emitted first.
        if (startTime != -9223372036854775807L && startIndex < group.getEventTimeCount()) {
            List formats = group.getCues(startTime);
            long nextTime = group.getEventTime(startIndex);
            if (!formats.isEmpty()) {
                long start = outputOptions.startTimeUs;
                if (start < nextTime) {
                    output.accept(new CuesWithTiming(formats, start, nextTime - start));
                    emittedPartial = true;
                }
            }
        }
        for (int current = startIndex; current < group.getEventTimeCount(); current++) {
            emitSegment(group, current, output);
        }
        if (outputOptions.outputAllCues) {
            if (emittedPartial) {
                // Stepping back makes startIndex the event before startTime, so the earlier loop
                // stops short of the segment that was split.
                startIndex--;
            }
            for (; index < startIndex; index++) {
                emitSegment(group, index, output);
            }
            if (emittedPartial) {
                List formats = group.getCues(startTime);
                // This emits the head of the split segment, from its event up to startTime, which
                // is 1000 to 1500 in the example.
                long start = group.getEventTime(startIndex);
                long duration = startTime - group.getEventTime(startIndex);
                output.accept(new CuesWithTiming(formats, start, duration));
            }
        }
    }

    @Override
    public void fail(Object details, String code) {
        getOperationResult().fail(details, code);
    }

    public boolean hasNoResult() {
        // The result is true only for an argument that is Boolean.TRUE; null or any other value
        // gives false.
        return Boolean.TRUE.equals(getArgument("noResult"));
    }

    @Override
    public void success(Object obj) {
        getOperationResult().success(obj);
    }

    @Override
    public String toString() {
        switch (this.kind) {
            case 1:
                // Kind 1 prints the method, then the "sql" argument, then the "arguments" list,
                // separated by spaces.
                return getMethod() + " " + ((String) getArgument("sql")) + " " + ((List) getArgument("arguments"));
            default:
                return super.toString();
        }
    }

    public abstract Object getArgument(String key);

    public abstract String getMethod();

    public abstract OperationResult getOperationResult();

    public abstract boolean isActive();

    public abstract void onError(int code);

    public abstract void onTypefaceLoaded(Typeface typeface, boolean flag);

    // Throws any Throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // This never returns normally; the RuntimeException return type lets callers write throw
        // rethrowUnchecked(...).
        throw (T) thrown;
    }
}
