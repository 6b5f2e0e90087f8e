/*
 * Probes the running device through platform services, system properties read by reflection, the
 * codec list and Build fields, and answers with plain flags or counts. Most probes wrap their
 * platform calls in catch-all handlers and fall back to false or -1, so a missing service or
 * hidden API gives a negative answer instead of an exception. The GPU and SoC probes each look up
 * SystemProperties.get by reflection, and disableImpeller runs hasPowerVrGpu before its own
 * property scans. Only the AVC instance count is cached, in a shared static field.
 */
package app.device;

import android.app.ActivityManager;
import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

import io.flutter.embedding.engine.FlutterShellArgs;
import io.flutter.embedding.engine.renderer.FlutterRenderer;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import kotlin.Pair;

/**
 * Device-class detection: television hardware, low-RAM hardware, the AVC
 * decoder instance limit, and the GPU/SoC checks that decide whether
 * Impeller is disabled.
 */
public abstract class DeviceCapabilities {
    /**
     * Null until maxAvcInstances first runs, then its answer, including -1 when no AVC decoder was
     * found or the scan failed. Volatile so a value stored on one thread is seen by callers on
     * others.
     */
    public static volatile Integer cachedMaxAvcInstances;
    /**
     * Pairs checked by isTelevision. The manufacturer is compared ignoring case and the model
     * exactly, so Rockchip with ZC-356 matches but rockchip with zc-356 does not.
     */
    public static final List<Pair<String, String>> tvBoxModels = Collections.singletonList(new Pair<>("rockchip", "ZC-356"));

    /**
     * True when {@code ro.hardware.vulkan} or {@code ro.hardware.egl}
     * contains {@code powervr} (case-insensitive).
     */
    public static boolean hasPowerVrGpu() {
        Object result;
        try {
            // SystemProperties is a hidden class, so it is reached by reflection; any lookup
            // failure lands in the catch and the method answers false.
            Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method get = systemPropertiesClass.getMethod("get", String.class);
            for (Object property : Arrays.asList(new String[]{"ro.hardware.vulkan", "ro.hardware.egl"})) {
                // get is static, so the receiver passed to invoke is null.
                result = get.invoke(null, (String) property);
                // A non-String or null result becomes the empty string, which cannot contain the
                // needle, so that property just does not match.
                if (!(result instanceof String)) {
                    result = null;
                }
                if (((String) result) == null) {
                    result = "";
                }
                // The true argument makes the match ignore case, so PowerVR or POWERVR also count.
                if (kotlin.text.StringsKt.contains((String) result, "powervr", true)) {
                    return true;
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Low-RAM hardware: the platform reports a low-RAM device, or total
     * RAM is known and at most 1.5 GiB.
     */
    public static boolean isLowRam(Context context) {
        try {
            // A missing service gives false rather than an exception.
            ActivityManager am = (ActivityManager) context.getSystemService(ActivityManager.class);
            if (am == null) {
                return false;
            }
            // The platform flag decides alone when set; the RAM total is read only when it is not.
            if (!am.isLowRamDevice()) {
                ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(memInfo);
                long total = memInfo.totalMem;
                // Bounds are in bytes. The lower bound rejects an unknown total of 0; the upper
                // bound is 1.5 GiB plus one, so exactly 1610612736 bytes counts as low RAM and 2
                // GiB does not.
                if (1 <= total && total < 1610612737) return true;
                return false;
            }
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * True on television hardware: the {@code leanback} or
     * {@code television} system feature, the television UI mode, or a
     * manufacturer/model pair listed in {@link #tvBoxModels}.
     */
    public static boolean isTelevision(Context context) {
        PackageManager pm = context.getPackageManager();
        // Any one declared system feature is enough; the UI mode and the model list are consulted
        // only when none is declared.
        if (pm.hasSystemFeature("android.software.leanback") || pm.hasSystemFeature("android.software.leanback") || pm.hasSystemFeature("android.hardware.type.television")) {
            return true;
        }
        try {
            // A missing UiModeManager or a failed lookup is ignored, so the model list is still
            // checked.
            UiModeManager modeManager = (UiModeManager) context.getSystemService(UiModeManager.class);
            if (modeManager != null) {
                if (modeManager.getCurrentModeType() == 4) return true;
            }
        } catch (Throwable ignored) {
        }
        String deviceManufacturer = Build.MANUFACTURER;
        // Both Build fields must be non-null before the list is searched; otherwise the answer is
        // false.
        if (deviceManufacturer != null) {
            String deviceModel = Build.MODEL;
            if (deviceModel != null) {
                List<Pair<String, String>> models = tvBoxModels;
                // An empty list answers false at once without looping.
                if (models != null && models.isEmpty()) {
                    return false;
                }
                for (Pair<String, String> model : models) {
                    if (deviceManufacturer.equalsIgnoreCase(model.getFirst()) && deviceModel.equals(model.getSecond())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Concurrent AVC decoder instances the platform advertises. A decoder
     * not named {@code c2.android.*} or {@code OMX.google.*} is preferred;
     * otherwise the first AVC decoder's count is used, or -1 if none is
     * found. The result is cached after the first call.
     */
    public static int maxAvcInstances() {
        // A cached value, including -1, is returned without touching the codec list again.
        Integer cached = cachedMaxAvcInstances;
        if (cached != null) {
            return cached.intValue();
        }
        int result = -1;
        try {
            // Any failure while building or scanning the codec list leaves result at -1.
            MediaCodecInfo[] codecInfos = new MediaCodecList(0).getCodecInfos();
            // max holds the count of the first qualifying preferred decoder, first the first
            // positive count from any AVC decoder; -1 marks either as unset.
            int max = -1;
            int first = -1;
            for (MediaCodecInfo info : codecInfos) {
                if (!info.isEncoder()) {
                    String[] supportedTypes = info.getSupportedTypes();
                    for (String type : supportedTypes) {
                        // A null type entry is skipped instead of throwing.
                        if (type != null ? type.equalsIgnoreCase("video/avc") : false) {
                            int instances = info.getCapabilitiesForType("video/avc").getMaxSupportedInstances();
                            // Zero or negative counts are ignored, so such a decoder sets neither
                            // value.
                            if (instances > 0) {
                                if (first < 0) {
                                    first = instances;
                                }
                                String codecName = info.getName();
                                if (!codecName.startsWith("c2.android.")) {
                                    String codecName2 = info.getName();
                                    // An OMX.google decoder, or any decoder once max is already
                                    // set, leaves max unchanged; this break only ends the current
                                    // codec's type loop.
                                    if (codecName2.startsWith("OMX.google.") || max >= 0) {
                                        break;
                                    }
                                    max = instances;
                                }
                            }
                            // Only the first AVC entry in a codec's type list is examined before
                            // moving to the next codec.
                            break;
                        }
                    }
                }
            }
            // Example: c2.android.avc.decoder with 32 followed by a vendor decoder with 8 gives
            // first 32 and max 8, so the result is 8; with only the c2.android decoder, max stays
            // -1 and the result is 32.
            if (max > 0) {
                result = max;
            } else {
                result = first;
            }
        } catch (Throwable ignored) {
        }
        // Stored even when -1, so a failed scan is not repeated on later calls.
        cachedMaxAvcInstances = Integer.valueOf(result);
        return result;
    }

    /**
     * Adds {@code --enable-impeller=false} to the engine arguments when
     * any of these probes match, otherwise leaves them unchanged:
     * <ul>
     * <li>{@link #hasPowerVrGpu()}</li>
     * <li>{@code ro.board.platform} or {@code ro.hardware} starts with
     *     {@code rtd} or contains {@code realtek}</li>
     * <li>{@code ro.hardware} or {@code ro.boot.hardware} matches
     *     {@code ^sun\d+iw\d+}</li>
     * </ul>
     */
    public static void disableImpeller(FlutterShellArgs args) {
        // Breaking out of this labelled block reaches the lines that disable Impeller; reaching
        // the return inside it leaves args unchanged.
        disable:
        {
            // When the PowerVR check matches, both property scans are skipped and Impeller is
            // disabled directly.
            if (!hasPowerVrGpu()) {
                // Each scan has its own handler, so a failure in this one still lets the sun
                // pattern scan run.
                try {
                    Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
                    Method get = systemPropertiesClass.getMethod("get", String.class);
                    for (Object property : Arrays.asList(new String[]{"ro.board.platform", "ro.hardware"})) {
                        Object result = get.invoke(null, (String) property);
                        if (!(result instanceof String)) {
                            result = null;
                        }
                        if (((String) result) == null) {
                            result = "";
                        }
                        // Values are lowercased with a fixed locale, so RTD1295 matches the rtd
                        // prefix and the contains check needs no case folding.
                        String soc = ((String) result).toLowerCase(Locale.ROOT);
                        if (soc.startsWith("rtd") || kotlin.text.StringsKt.contains(soc, "realtek", false)) {
                            break disable;
                        }
                    }
                } catch (Throwable ignored) {
                }
                try {
                    Class systemPropertiesClass2 = Class.forName("android.os.SystemProperties");
                    Method get2 = systemPropertiesClass2.getMethod("get", String.class);
                    for (Object property : Arrays.asList(new String[]{"ro.hardware", "ro.boot.hardware"})) {
                        // Example: sun50iw9p1 matches; the caret anchors find() at the start, so a
                        // value that only contains sun50iw9 further in does not.
                        Pattern socPattern = Pattern.compile("^sun\\d+iw\\d+");
                        Object res = get2.invoke(null, (String) property);
                        if (!(res instanceof String)) {
                            res = null;
                        }
                        if (((String) res) == null) {
                            res = "";
                        }
                        String soc = ((String) res).toLowerCase(Locale.ROOT);
                        if (socPattern.matcher(soc).find()) {
                            break disable;
                        }
                    }
                } catch (Throwable ignored) {
                }
                return;
            }
        }
        // Along with the engine argument, the static FlutterRenderer flag is set, a process-wide
        // value this code never resets.
        args.add("--enable-impeller=false");
        FlutterRenderer.debugForceSurfaceProducerGlTextures = true;
    }
}
