/*
 * Installs an APK file through the platform PackageInstaller and reports the outcome through a
 * StatusReporter callback. installApk checks the file, streams it into a new install session,
 * registers a StatusReceiver for a broadcast action unique to that session, and then commits the
 * session with a PendingIntent that fires that action. The install result therefore arrives later
 * and asynchronously at the receiver, not as a return value. unregisterAndReport drops a receiver
 * and then passes a status and message on to the reporter.
 */
package app.device;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import common.Utils;
import compat.ReceiverCompat;
import kotlin.io.ByteStreamsKt;
import kotlin.io.ConstantsKt;
import receivers.StatusReceiver;

public final class ApkInstaller {
    /**
     * Unregistering throws when the receiver is not currently registered; that exception is
     * swallowed so the report below still goes out, and the reporter is called exactly once either
     * way.
     */
    public static final void unregisterAndReport(Context context, StatusReceiver receiver, StatusReporter statusReporter, String status, String message) {
        try {
            context.unregisterReceiver(receiver);
        } catch (Exception unused) {
        }
        statusReporter.invoke(status, message);
    }

    public static void installApk(Context context, String apkPath, String packageName, StatusReporter statusReporter) throws IOException {
        File file = new File(apkPath);
        // A missing or zero-length file is reported as "failed" and returns before any session is
        // created, so this path has nothing to clean up.
        if (!file.exists() || file.length() == 0) {
            statusReporter.invoke("failed", "apk missing or empty");
            return;
        }
        PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams sessionParams = new PackageInstaller.SessionParams(1);
        sessionParams.setAppPackageName(packageName);
        // IOExceptions from creating or opening the session propagate to the caller, and the
        // reporter is not called on that path.
        int sessionId = packageInstaller.createSession(sessionParams);
        PackageInstaller.Session session = packageInstaller.openSession(sessionId);
        try {
            // The whole file goes into one entry named "base.apk", starting at offset 0, with its
            // full length declared up front.
            OutputStream outputStream = session.openWrite("base.apk", 0L, file.length());
            try {
                FileInputStream fileInputStream = new FileInputStream(file);
                // On success each resource is closed explicitly. On any Throwable it is handed to
                // Utils.closeFinally with that Throwable and then rethrown, so no step is left
                // with its stream or session open.
                try {
                    ByteStreamsKt.copyTo(fileInputStream, outputStream, ConstantsKt.DEFAULT_BUFFER_SIZE);
                } catch (Throwable th) {
                    Utils.closeFinally(fileInputStream, th);
                    throw th;
                }
                fileInputStream.close();
                // fsync only accepts a stream returned by openWrite and must run while that stream
                // is still open, before the close below, so the written bytes are on disk before
                // commit.
                session.fsync(outputStream);
            } catch (Throwable th) {
                Utils.closeFinally(outputStream, th);
                throw th;
            }
            outputStream.close();
            // The action ends with the session id, so each receiver matches only the status
            // broadcast for its own session, even when several installs run at once.
            StringBuilder sb = new StringBuilder("com.calranex.stream.COMPANION_STATUS.");
            sb.append(sessionId);
            String action = sb.toString();
            // The receiver is registered before commit, so a status broadcast sent right after
            // commit cannot arrive before anything is listening for it.
            StatusReceiver receiver = new StatusReceiver(1, statusReporter);
            IntentFilter intentFilter = new IntentFilter(action);
            // On API 33 and later registration goes through ReceiverCompat; older releases use the
            // plain two-argument registerReceiver.
            if (Build.VERSION.SDK_INT >= 33) {
                ReceiverCompat.register(context, receiver, intentFilter);
            } else {
                context.registerReceiver(receiver, intentFilter);
            }
            // The intent is explicit to this app's package, and the PendingIntent request code is
            // the session id, so concurrent sessions never share or overwrite one PendingIntent.
            // The installer adds its result extras to this intent when it fires it, which is why
            // the intent must be mutable on newer releases.
            Intent intent = new Intent(action).setPackage(context.getPackageName());
            // FLAG_UPDATE_CURRENT, plus FLAG_MUTABLE from API 31 on.
            session.commit(PendingIntent.getBroadcast(context, sessionId, intent, Build.VERSION.SDK_INT >= 31 ? 167772160 : 134217728).getIntentSender());
        } catch (Throwable th) {
            Utils.closeFinally(session, th);
            throw th;
        }
        // commit hands the session to the system and returns. Closing the local handle here does
        // not cancel the install, whose result still comes through the receiver.
        session.close();
    }
}
