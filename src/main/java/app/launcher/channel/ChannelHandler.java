/*
 * One class serves three roles, chosen by mode. As a DrmSessionManagerProvider it returns the
 * owner as the session manager for every media item. As a call handler it casts the owner to the
 * activity its mode expects and dispatches by method name. Calls for an unknown mode or method end
 * in notImplemented, because each answered case returns before the last line. Install requests run
 * on a fresh thread and report through a StatusReporter built around the call's result.
 */
package app.launcher.channel;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.drm.DrmSessionManager;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;

import app.device.ApkInstaller;
import app.device.InstallTimeComparator;
import app.device.StatusReporter;
import app.device.UserAppFirstComparator;

import com.calranex.stream.LauncherActivity;

import embedding.EngineActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import messaging.Call;
import messaging.CallHandler;
import messaging.CallResult;

import reply.ReplySink;

/**
 * Mode 7 hands out the DRM player's ClearKey session manager; mode 8 answers
 * calranex/install_permission and mode 9 LauncherActivity's hompla/launcher.
 */
public final class ChannelHandler implements CallHandler, DrmSessionManagerProvider {
    public final int mode;
    public final Object owner;

    public ChannelHandler(int mode, Object owner) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public DrmSessionManager get(MediaItem mediaItem) {
        // The media item is ignored; the owner must be a DrmSessionManager or the cast throws.
        return (DrmSessionManager) this.owner;
    }

    @Override
    public void onMethodCall(Call call, CallResult result) {
        // A null method would make the string switch throw NullPointerException; the empty name
        // matches no case and falls through to notImplemented.
        String method = call.method == null ? "" : call.method;
        if (this.mode == 8) {
            EngineActivity activity = (EngineActivity) this.owner;
            switch (method) {
                case "canInstall":
                    // Reports whether this app may currently request package installs, as the
                    // platform setting says.
                    result.success(activity.getPackageManager().canRequestPackageInstalls());
                    return;
                case "openInstallSettings":
                    try {
                        // Opens the system screen where the user allows installs from this
                        // package. The result says only whether that screen could start, not what
                        // the user chose.
                        activity.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES",
                                Uri.parse("package:" + activity.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        result.success(true);
                    } catch (Throwable ignored) {
                        result.success(false);
                    }
                    return;
                case "installApk":
                    String path = (String) call.argument("path");
                    String packageName = (String) call.argument("package");
                    // The reporter is handed the call's result to report the install outcome
                    // through, so the result must be a ReplySink or the cast fails.
                    StatusReporter reporter = new StatusReporter(new AtomicBoolean(), activity, (ReplySink) result, 0);
                    new Thread(() -> {
                        try {
                            ApkInstaller.installApk(activity, path == null ? "" : path, packageName, reporter);
                        } catch (Throwable e) {
                            // Anything thrown by the install is reported as failed with the
                            // exception's message, or "null" when it has none.
                            reporter.invoke("failed", String.valueOf(e.getMessage()));
                        }
                    }).start();
                    return;
            }
        } else if (this.mode == 9) {
            LauncherActivity activity = (LauncherActivity) this.owner;
            PackageManager manager = activity.getPackageManager();
            switch (method) {
                case "listApps":
                    LinkedHashMap apps = new LinkedHashMap();
                    // Leanback entries go in first, then ordinary launcher entries, all into one
                    // insertion-ordered map whose values are then sorted.
                    LauncherActivity.addLaunchableApps(manager, activity, apps, "android.intent.category.LEANBACK_LAUNCHER", true);
                    LauncherActivity.addLaunchableApps(manager, activity, apps, "android.intent.category.LAUNCHER", false);
                    List list = new ArrayList(apps.values());
                    // UserAppFirstComparator, which puts user apps before system apps and excluded
                    // packages last, is handed to InstallTimeComparator together with the package
                    // manager.
                    list.sort(new InstallTimeComparator(new UserAppFirstComparator(manager), manager));
                    result.success(list);
                    return;
                case "launchApp":
                    // The leanback entry first, as PackageReplacedReceiver does; false when the
                    // package has no entry or its start fails.
                    String packageName = String.valueOf(call.argument("package"));
                    Intent launch = manager.getLeanbackLaunchIntentForPackage(packageName);
                    if (launch == null) {
                        launch = manager.getLaunchIntentForPackage(packageName);
                    }
                    boolean started = false;
                    if (launch != null) {
                        try {
                            activity.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            started = true;
                        } catch (Throwable ignored) {
                        }
                    }
                    result.success(started);
                    return;
            }
        }
        result.notImplemented();
    }
}
