/*
 * Robolectric tests for the "calranex/install_permission" channel: the install-permission query,
 * opening the unknown-sources screen, and an APK install whose reply arrives asynchronously. Each
 * call goes through the activity's engine messenger and returns a ReplySink whose result or
 * notImplemented the tests read. The install runs on another thread and posts its reply to the
 * main thread, so awaitReply alternates short sleeps with idling the main looper. The install
 * tests wait for the registered StatusReceiver and pass it the status intent directly. The last
 * test builds StatusReporter and StatusReceiver by hand to fix the order in which reports arrive.
 */
package com.calranex.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import app.device.StatusReporter;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import receivers.StatusReceiver;

import reply.ReplySink;

@RunWith(RobolectricTestRunner.class)
public class InstallPermissionTest {
   @Rule
   public TemporaryFolder folder = new TemporaryFolder();

   private final Application app = RuntimeEnvironment.getApplication();
   /**
    * JUnit makes a new instance for each test method, so every test starts with a freshly built
    * and set-up activity.
    */
   private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

   /**
    * Synchronous handlers have filled the sink by the time send returns, which is why the
    * permission test reads result without waiting.
    */
   private ReplySink call(String method, Object arguments) {
      return activity.engine.executor.messenger.send("calranex/install_permission", method, arguments);
   }

   /** The install runs off the main thread and replies on it. */
   private static void awaitReply(ReplySink reply) throws InterruptedException {
      // At most 500 rounds of 10 ms, about five seconds. Sleeping lets the worker thread progress,
      // and idling runs the reply it posted to the main looper. A reply that never comes ends the
      // loop quietly, and the caller's assertion on result fails instead.
      for (int i = 0; i < 500 && !reply.replied; i++) {
         Thread.sleep(10);
         shadowOf(Looper.getMainLooper()).idle();
      }
   }

   private ReplySink install(String path) throws InterruptedException {
      ReplySink reply = call("installApk", Map.of("path", path, "package", "com.example.app"));
      awaitReply(reply);
      return reply;
   }

   private File apk() throws Exception {
      File apk = folder.newFile("app.apk");
      // A small non-empty file, so the size check that rejects missing or empty APKs passes and a
      // session gets created.
      Files.write(apk.toPath(), new byte[] {'P', 'K', 3, 4, 1, 2, 3});
      return apk;
   }

   private PackageInstaller installer() {
      return app.getPackageManager().getPackageInstaller();
   }

   @Test
   public void permissionIsReportedAndItsScreenOpens() {
      // The shadow's flag is flipped both ways, so canInstall must read it on each call rather
      // than once.
      shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
      assertEquals(Boolean.TRUE, call("canInstall", null).result);
      shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
      assertEquals(Boolean.FALSE, call("canInstall", null).result);

      assertEquals(Boolean.TRUE, call("openInstallSettings", null).result);
      Intent screen = shadowOf(activity).getNextStartedActivity();
      assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", screen.getAction());
      // The screen is scoped to this app through a "package:" data URI.
      assertEquals("package:" + app.getPackageName(), screen.getDataString());
      assertTrue(call("other", null).notImplemented);
   }

   /**
    * Starts an install and waits, without running the main looper, until its session is committed
    * and its receiver listens. Robolectric's installer then queues a status broadcast of its own,
    * with no status in it; the test answers first, as the system would.
    */
   private StatusReceiver committedInstall(ReplySink[] reply) throws Exception {
      // The one-element array carries the reply out, because the method itself returns the
      // receiver.
      reply[0] = call("installApk", Map.of("path", apk().getPath(), "package", "com.example.app"));
      for (int i = 0; i < 500; i++) {
         for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            // The action is matched by prefix only, so whatever follows the dot in the action is
            // accepted.
            if (wrapper.broadcastReceiver instanceof StatusReceiver
                  && wrapper.intentFilter.getAction(0).startsWith("com.calranex.stream.COMPANION_STATUS.")) {
               // Registration comes before the commit is known to be done, so the extra sleep
               // gives the worker time to reach the commit before the test answers.
               Thread.sleep(100);
               return (StatusReceiver) wrapper.broadcastReceiver;
            }
         }
         Thread.sleep(10);
      }
      // Reached after 500 rounds of 10 ms with no matching receiver.
      throw new AssertionError("no status receiver");
   }

   /** The installer's result, as the system sends it. */
   private void installerSays(StatusReceiver receiver, int status, String message) {
      // onReceive is called directly rather than broadcast, so delivery does not wait on the
      // looper. The intent needs no action.
      receiver.onReceive(app, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message));
   }

   @Test
   public void anInstallThatSucceeds() throws Exception {
      ReplySink[] reply = new ReplySink[1];
      installerSays(committedInstall(reply), PackageInstaller.STATUS_SUCCESS, "INSTALL_SUCCEEDED");
      awaitReply(reply[0]);
      // STATUS_SUCCESS maps to "success", and the installer's message is passed through unchanged.
      assertEquals(Map.of("status", "success", "message", "INSTALL_SUCCEEDED"), reply[0].result);
   }

   @Test
   public void anInstallThatFails() throws Exception {
      ReplySink[] reply = new ReplySink[1];
      // A failure code other than plain STATUS_FAILURE also maps to "failed".
      installerSays(committedInstall(reply), PackageInstaller.STATUS_FAILURE_STORAGE, "no space left");
      awaitReply(reply[0]);
      assertEquals(Map.of("status", "failed", "message", "no space left"), reply[0].result);
   }

   @Test
   public void aMissingOrEmptyFileFailsBeforeAnySession() throws Exception {
      // A missing path and a zero-length file get the same reply, and the empty session list shows
      // that neither reached the installer.
      assertEquals(Map.of("status", "failed", "message", "apk missing or empty"), install("/nowhere/app.apk").result);
      assertEquals(Map.of("status", "failed", "message", "apk missing or empty"), install(folder.newFile("empty.apk").getPath()).result);
      assertTrue(installer().getAllSessions().isEmpty());
   }

   @Test
   public void onlyTheFirstReportRepliesAndTheReceiverFollowsTheStatus() {
      ReplySink reply = new ReplySink();
      // Built with a fresh flag so the test alone decides which report counts as first.
      StatusReporter reporter = new StatusReporter(new AtomicBoolean(), activity, reply, 0);
      StatusReceiver receiver = new StatusReceiver(1, reporter);
      // Registered for real so the test can later check that the receiver removed itself.
      app.registerReceiver(receiver, new android.content.IntentFilter("status"), android.content.Context.RECEIVER_EXPORTED);

      Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
      // A pending-user-action status launches the enclosed confirm intent and is not a final
      // result: the reply stays open.
      receiver.onReceive(app, new Intent("status").putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirm));
      assertEquals("android.content.pm.action.CONFIRM_INSTALL", shadowOf(app).getNextStartedActivity().getAction());
      shadowOf(Looper.getMainLooper()).idle();
      assertFalse(reply.replied);

      receiver.onReceive(app, new Intent("status").putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "no space"));
      // The failure above was the first final report. This later success must not change the
      // reply.
      reporter.invoke("success", "late");
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals(Map.of("status", "failed", "message", "no space"), reply.result);
      // Once a final status has arrived, the receiver is unregistered.
      assertTrue(shadowOf(app).getRegisteredReceivers().stream().noneMatch(wrapper -> wrapper.broadcastReceiver == receiver));
   }
}
