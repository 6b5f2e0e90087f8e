/*
 * Answers method calls sent from the Flutter side, choosing one of two command sets by the mode
 * fixed at construction. In mode 0 it manages the launcher: a saved opt-in preference plus the
 * enabled state of the LauncherActivity component, and on enabling it also tries to bring up a
 * home picker, while status reports both together with PlatformUtils queries. Other modes answer
 * device queries through DeviceCapabilities, hand over one-shot intent extras, share text, open
 * URLs, record a bitrate estimate and warm a connection in the background. Each branch completes
 * the call exactly once, with success or notImplemented.
 */
package app.device;

import app.playback.MediaUtils;

import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;

import com.calranex.stream.LauncherActivity;
import com.calranex.stream.MainActivity;

import kotlin.Pair;
import kotlin.collections.MapsKt;

import messaging.Call;
import messaging.CallHandler;
import messaging.CallResult;

import java.util.List;
import java.util.Map;

/** Handles method calls from the Flutter side: mode 0 serves the launcher calls, any other mode the device calls. */
public final class LauncherMethodHandler implements CallHandler {
    /**
     * Selects the command set: 0 for launcher calls, anything else for device calls.
     */
    public final int mode;
    /**
     * Used as the context for preferences, package manager queries, intents and activity starts in
     * both modes.
     */
    public final MainActivity activity;

    public LauncherMethodHandler(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onMethodCall(Call call, CallResult result) {
        // Each case returns after replying, so control never falls from the launcher set into the
        // device set.
        switch (this.mode) {
            case 0:
                MainActivity owner = this.activity;
                List<ComponentName> list = HomeActivityRegistry.homeActivities;
                String method = call.method;
                if (method != null) {
                    // The hash picks a candidate and equals confirms it, so a different name with
                    // the same hash falls through to notImplemented.
                    switch (method.hashCode()) {
                        case -1298848381:
                            if (method.equals("enable")) {
                                // Preference and component writes are each guarded separately, so
                                // a failure in one still lets the other and the picker attempt
                                // run.
                                try {
                                    owner.getSharedPreferences("FlutterSharedPreferences", 0).edit().putBoolean("flutter.launcher_opt_in", true).apply();
                                } catch (Throwable ignored) {
                                }
                                try {
                                    owner.getPackageManager().setComponentEnabledSetting(new ComponentName(owner, LauncherActivity.class), 1, 1);
                                } catch (Throwable ignored) {
                                }
                                // Called after the preference and component state are written,
                                // before any home picker is opened.
                                LauncherSetup.onLauncherEnabled(owner);
                                // Stays true unless the last fallback, the home settings screen,
                                // fails to start; any earlier success leaves the block with true.
                                boolean opened = true;
                                // Stops at the first way that opens a home picker: a known home activity,
                                // the home role request, then the home settings screen.
                                opening:
                                {
                                    for (ComponentName componentName : HomeActivityRegistry.homeActivities) {
                                        try {
                                            Intent homeIntent = new Intent().setComponent(componentName).addFlags(268435456);
                                            // An unresolvable component is skipped without
                                            // attempting a start, so no exception is needed to
                                            // move on.
                                            if (owner.getPackageManager().resolveActivity(homeIntent, 0) == null) {
                                                continue;
                                            }
                                            owner.startActivity(homeIntent);
                                        } catch (Throwable ignored) {
                                            // A start that throws also moves on to the next
                                            // registered component.
                                            continue;
                                        }
                                        break opening;
                                    }
                                    // RoleManager exists only from API 29, so older devices go
                                    // straight to the settings fallback.
                                    if (Build.VERSION.SDK_INT >= 29) {
                                        try {
                                            RoleManager roleManager = (RoleManager) owner.getSystemService(RoleManager.class);
                                            // The role is requested only when the manager exists,
                                            // the home role is available and it is not already
                                            // held; otherwise the settings screen is opened.
                                            if (!(roleManager == null || !SurfaceCompat.isHomeRoleAvailable(roleManager) || SurfaceCompat.isHomeRoleHeld(roleManager))) {
                                                // The outcome comes back to the activity's result
                                                // callback under request code 4711.
                                                owner.startActivityForResult(SurfaceCompat.createHomeRoleRequestIntent(roleManager), 4711);
                                                break opening;
                                            }
                                        } catch (Throwable ignored) {
                                        }
                                    }
                                    try {
                                        owner.startActivity(new Intent("android.settings.HOME_SETTINGS").addFlags(268435456));
                                    } catch (Throwable ignored) {
                                        opened = false;
                                    }
                                }
                                Boolean enableResult = opened;
                                // Reports whether a picker or settings screen was started, not
                                // whether this app became the home app.
                                result.success(enableResult);
                                return;
                            }
                            break;
                        case -892481550:
                            if (method.equals("status")) {
                                Boolean isTelevision = DeviceCapabilities.isTelevision(owner);
                                boolean enabled;
                                try {
                                    // Only state 1, the value written by enable, reads as enabled;
                                    // any other value or a failed query gives false.
                                    enabled = owner.getPackageManager().getComponentEnabledSetting(new ComponentName(owner, LauncherActivity.class)) == 1;
                                } catch (Throwable ignored) {
                                    enabled = false;
                                }
                                // supported reflects television hardware only; isHome, deviceOwner
                                // and rivals come straight from PlatformUtils.
                                Map statusMap = MapsKt.mapOf(new Pair("supported", isTelevision), new Pair("enabled", Boolean.valueOf(enabled)), new Pair("isHome", PlatformUtils.isDefaultHome(owner)), new Pair("deviceOwner", PlatformUtils.isDeviceOwner(owner)), new Pair("rivals", PlatformUtils.listOtherHomePackages(owner)));
                                result.success(statusMap);
                                return;
                            }
                            break;
                        case 1671308008:
                            if (method.equals("disable")) {
                                try {
                                    owner.getSharedPreferences("FlutterSharedPreferences", 0).edit().putBoolean("flutter.launcher_opt_in", false).apply();
                                } catch (Throwable ignored) {
                                }
                                try {
                                    // State 2 is written here against the 1 written by enable, so
                                    // status then reports enabled false.
                                    owner.getPackageManager().setComponentEnabledSetting(new ComponentName(owner, LauncherActivity.class), 2, 1);
                                } catch (Throwable ignored) {
                                }
                                // Always TRUE, even if both the preference and component writes
                                // failed.
                                Boolean disableResult = Boolean.TRUE;
                                result.success(disableResult);
                                return;
                            }
                            break;
                    }
                }
                // Reached for a null method, an unknown name or a hash collision.
                result.notImplemented();
                return;
            default:
                MainActivity activity = this.activity;
                String methodName = call.method;
                if (methodName != null) {
                    switch (methodName.hashCode()) {
                        case -1582038612:
                            if (methodName.equals("shareText")) {
                                // A missing text argument is shared as an empty string rather than
                                // rejected.
                                String text = (String) call.argument("text");
                                if (text == null) {
                                    text = "";
                                }
                                try {
                                    Intent shareIntent = new Intent("android.intent.action.SEND").setType("text/plain").putExtra("android.intent.extra.TEXT", text);
                                    // A null chooser title leaves the platform's default heading.
                                    activity.startActivity(Intent.createChooser(shareIntent, null));
                                    Boolean shared = Boolean.TRUE;
                                    result.success(shared);
                                    return;
                                } catch (Throwable ignored) {
                                    // Any failure to start the chooser is reported as FALSE
                                    // instead of an error.
                                    Boolean notShared = Boolean.FALSE;
                                    result.success(notShared);
                                    return;
                                }
                            }
                            break;
                        case -1530338452:
                            if (methodName.equals("pendingChannel")) {
                                Intent channelIntent = activity.getIntent();
                                // Read, then removed from the intent, so the extra is handed out
                                // once; a later call returns null until a new intent brings it
                                // again.
                                String channel = channelIntent != null ? channelIntent.getStringExtra("hompla_channel") : null;
                                Intent currentIntent = activity.getIntent();
                                if (currentIntent != null) {
                                    currentIntent.removeExtra("hompla_channel");
                                }
                                result.success(channel);
                                return;
                            }
                            break;
                        case -1263203643:
                            if (methodName.equals("openUrl")) {
                                String url = (String) call.argument("url");
                                if (url == null) {
                                    url = "";
                                }
                                // The boolean from UrlLauncher is passed through unchanged.
                                Boolean opened = UrlLauncher.openUrl(activity, url);
                                result.success(opened);
                                return;
                            }
                            break;
                        case -824842787:
                            if (methodName.equals("isModestBox")) {
                                boolean modestBox;
                                // Low RAM alone is enough; otherwise the device counts as modest
                                // when it lists no 64-bit ABIs.
                                if (DeviceCapabilities.isLowRam(activity)) {
                                    modestBox = true;
                                } else {
                                    try {
                                        // Example: a 32-bit-only device with 2 GiB of RAM has an
                                        // empty ABI array and is reported modest; a failure while
                                        // reading the array gives false.
                                        String[] abis64 = Build.SUPPORTED_64_BIT_ABIS;
                                        if (abis64 != null) {
                                            if (abis64.length == 0) {
                                                modestBox = true;
                                            } else {
                                                modestBox = false;
                                            }
                                        } else {
                                            modestBox = true;
                                        }
                                    } catch (Throwable ignored) {
                                        modestBox = false;
                                    }
                                }
                                Boolean modestBoxResult = modestBox;
                                result.success(modestBoxResult);
                                return;
                            }
                            break;
                        case -96109013:
                            if (methodName.equals("setLinkSpeed")) {
                                Number number = (Number) call.argument("bps");
                                // Accepts any Number from the channel; a missing value becomes 0.
                                long longValue = number != null ? number.longValue() : 0;
                                // Zero or negative values leave MediaUtils.lastBitrateEstimate
                                // unchanged, yet the reply is still TRUE.
                                if (longValue > 0) {
                                    MediaUtils.lastBitrateEstimate = longValue;
                                }
                                Boolean linkSpeedSet = Boolean.TRUE;
                                result.success(linkSpeedSet);
                                return;
                            }
                            break;
                        case 150118762:
                            if (methodName.equals("isLowRamDevice")) {
                                Boolean isLowRam = DeviceCapabilities.isLowRam(activity);
                                result.success(isLowRam);
                                return;
                            }
                            break;
                        case 737865428:
                            if (methodName.equals("maxAvcInstances")) {
                                // Returns the cached count after the first call, so repeated
                                // queries do not rescan the codec list.
                                Integer maxAvcInstances = DeviceCapabilities.maxAvcInstances();
                                result.success(maxAvcInstances);
                                return;
                            }
                            break;
                        case 853521628:
                            if (methodName.equals("isTelevision")) {
                                Boolean isTelevision = DeviceCapabilities.isTelevision(activity);
                                result.success(isTelevision);
                                return;
                            }
                            break;
                        case 1122015365:
                            if (methodName.equals("hasPowerVrGpu")) {
                                Boolean hasPowerVrGpu = DeviceCapabilities.hasPowerVrGpu();
                                result.success(hasPowerVrGpu);
                                return;
                            }
                            break;
                        case 1698480766:
                            if (methodName.equals("pendingTab")) {
                                Intent tabIntent = activity.getIntent();
                                // Same one-shot handling as pendingChannel, for the tab extra.
                                String tab = tabIntent != null ? tabIntent.getStringExtra("hompla_tab") : null;
                                Intent currentIntent = activity.getIntent();
                                if (currentIntent != null) {
                                    currentIntent.removeExtra("hompla_tab");
                                }
                                result.success(tab);
                                return;
                            }
                            break;
                        case 2026916675:
                            if (methodName.equals("warmConnection")) {
                                String url = (String) call.argument("url");
                                // The reply is sent before any work starts, so the caller never
                                // waits on the connection.
                                result.success(Boolean.TRUE);
                                // Only https URLs start a ConnectionWarmer on a new thread; null
                                // or other URLs are silently ignored.
                                if (url != null && url.startsWith("https://")) {
                                    new Thread(new ConnectionWarmer(url)).start();
                                    return;
                                }
                                return;
                            }
                            break;
                    }
                }
                result.notImplemented();
                return;
        }
    }
}
