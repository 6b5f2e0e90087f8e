/*
 * Receives one install session's status broadcast. A pending user action starts the system
 * confirmation screen and leaves the receiver registered for the final status. Any other status
 * unregisters this receiver and reports success or failed with the system's message.
 */
package receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import app.device.ApkInstaller;
import app.device.StatusReporter;

/**
 * Mode 1: the PackageInstaller status of one install session.
 */
public final class StatusReceiver extends BroadcastReceiver {
    public final int mode;
    public final StatusReporter reporter;

    public StatusReceiver(int mode, StatusReporter reporter) {
        this.mode = mode;
        this.reporter = reporter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without a status counts as a failure.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // The user confirms in the system's screen; the final status arrives later.
            Intent confirmation = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            if (confirmation != null) {
                // A receiver's context is not an activity, so starting an activity from it needs a
                // new task.
                context.startActivity(confirmation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
            return;
        }
        ApkInstaller.unregisterAndReport(context, this, this.reporter,
                status == PackageInstaller.STATUS_SUCCESS ? "success" : "failed", message);
    }
}
