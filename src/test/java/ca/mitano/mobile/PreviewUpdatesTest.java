/*
 * Drives the updater through MainActivity under Robolectric while stubs/ReleaseServer.java serves
 * target/release as downloads.example: one test a job, then the branches the jobs rest on.
 */
package ca.mitano.mobile;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.math.BigInteger;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Each test drives a MainActivity under Robolectric against the release server started once for
 * the class, and the feed and package are rewritten in target/release before the activity is
 * launched.
 */
@RunWith(RobolectricTestRunner.class)
public class PreviewUpdatesTest {
  static final Path RELEASE = Paths.get("target/release");
  static final byte[] APK = "release 2".getBytes(UTF_8);
  private static Process server;
  /**
   * The application context is the one the updater and the Result receiver use, so the test reads
   * and writes the same package manager, installer and preferences.
   */
  private final Context context = RuntimeEnvironment.getApplication();
  private final PackageInstaller installer = context.getPackageManager().getPackageInstaller();
  /**
   * These preferences must share the updater's name and keys (session, time, target) for stored()
   * to plant a session the updater then finds.
   */
  private final SharedPreferences prefs =
      context.getSharedPreferences("previewUpdates", Context.MODE_PRIVATE);

  @BeforeClass
  public static void serve() throws Exception {
    Files.createDirectories(RELEASE);
    server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
        "-Djavax.net.ssl.keyStore=" + System.getProperty("javax.net.ssl.trustStore"),
        "-Djavax.net.ssl.keyStorePassword=" + System.getProperty("javax.net.ssl.trustStorePassword"),
        "stubs/ReleaseServer.java", RELEASE.toString()).inheritIO().start();
    // The server is ready once a plain socket connects on port 443; 300 failed tries at 100 ms
    // each give up after about 30 seconds by rethrowing the last failure.
    for (int tries = 0; ; tries++) {
      try (Socket socket = new Socket("127.0.0.1", 443)) {
        return;
      } catch (IOException e) {
        if (tries == 300) throw e;
        Thread.sleep(100);
      }
    }
  }

  @AfterClass
  public static void stop() {
    server.destroy();
  }

  @Before
  public void empty() throws IOException {
    // Robolectric keeps this setting from test to test.
    shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(false);
    // Deleting both files leaves the server answering 404 for each until a test writes them, so no
    // feed leaks between tests.
    Files.deleteIfExists(RELEASE.resolve("mobile-release.json"));
    Files.deleteIfExists(RELEASE.resolve("app-android.apk"));
  }

  @After
  public void settle() throws InterruptedException {
    // The updater's unnamed threads end, then what they posted runs on the main looper.
    for (Thread thread : Thread.getAllStackTraces().keySet())
      if (thread.getName().startsWith("Thread-")) thread.join();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Serves apk with a feed that requires version and gives the apk's computed SHA-256. */
  static void release(int version, byte[] apk) throws Exception {
    Files.write(RELEASE.resolve("app-android.apk"), apk);
    // The digest is lowercase hex padded to 64 digits: BigInteger drops leading zero bytes, so a
    // digest starting 0x0a prints as 63 digits without the padding.
    feed("{\"androidRequired\": " + version + ", \"sha256\": \"" + String.format("%064x",
        new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(apk))) + "\"}");
  }

  static void feed(String json) throws IOException {
    Files.write(RELEASE.resolve("mobile-release.json"), json.getBytes(UTF_8));
  }

  static void waitFor(BooleanSupplier done) throws InterruptedException {
    for (int tries = 0; !done.getAsBoolean(); tries++) {
      // Each round idles the main looper, so results the background threads posted run; 1000
      // rounds of 20 ms fail the test after about 20 seconds.
      assertTrue("timed out", tries < 1000);
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
  }

  /** Waits for a showing alert whose title ends with the given text. */
  static AlertDialog alert(String title) throws InterruptedException {
    waitFor(() -> {
      AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
      return alert != null && alert.isShowing()
          && shadowOf(alert).getTitle().toString().endsWith(title);
    });
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  /** Runs the button's click and the dialog's dismissal, before anything the threads post. */
  private static void press(AlertDialog alert, int button) {
    alert.getButton(button).performClick();
    shadowOf(Looper.getMainLooper()).runOneTask();
    shadowOf(Looper.getMainLooper()).runOneTask();
  }

  /** The lock's label text, or null while no lock shows. */
  private static String lock() {
    Dialog lock = ShadowDialog.getLatestDialog();
    // Prompts and the incomplete notice are AlertDialogs, so only a plain showing Dialog counts as
    // the lock.
    if (lock == null || lock instanceof AlertDialog || !lock.isShowing()) return null;
    // The label is read as the second child of the lock's first content layout; any change to that
    // layout in the updater must be matched here.
    ViewGroup layout = (ViewGroup) ((ViewGroup) lock.findViewById(android.R.id.content)).getChildAt(0);
    return ((TextView) layout.getChildAt(1)).getText().toString();
  }

  /** Android's side of a committed session: when it succeeds, version 2 is installed. */
  private final class Device extends PackageInstaller.SessionCallback {
    /**
     * Stays -1 until Android reports the committed session, then holds that session's id.
     */
    int finished = -1;

    @Override public void onCreated(int id) { }
    @Override public void onBadgingChanged(int id) { }
    @Override public void onActiveChanged(int id, boolean active) { }
    @Override public void onProgressChanged(int id, float progress) { }

    @Override
    public void onFinished(int id, boolean success) {
      finished = id;
      // Raising the installed versionCode to 2 makes the updater see the install as done when it
      // compares against the target.
      if (success) shadowOf(context.getPackageManager())
          .getInternalMutablePackageInfo("ca.mitano.mobile").versionCode = 2;
    }
  }

  private ActivityController<MainActivity> launch() {
    // setup() runs create through resume, so the updater's resume and its feed check happen before
    // this returns.
    return Robolectric.buildActivity(MainActivity.class).setup();
  }

  /** With the permission given, accepts release 2 of APK while served is the package served. */
  private void accept(byte[] served) throws Exception {
    shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(true);
    release(2, APK);
    // The feed keeps the digest of APK while the file is replaced by served, so any other bytes
    // give a digest mismatch.
    Files.write(RELEASE.resolve("app-android.apk"), served);
    launch();
    press(alert("update available"), DialogInterface.BUTTON_POSITIVE);
  }

  /** Accepts a served release; returns the committed session. */
  private int download() throws Exception {
    Device device = new Device();
    // The callback runs on the main looper, so onFinished is delivered only while waitFor idles
    // it.
    installer.registerSessionCallback(device, new Handler(Looper.getMainLooper()));
    accept(APK);
    assertTrue(lock().startsWith("Updating "));
    waitFor(() -> device.finished >= 0);
    // Idling once more runs the result the session's finish posts, such as the lock closing and
    // the toast.
    shadowOf(Looper.getMainLooper()).idle();
    return device.finished;
  }

  /** Stores a session as start does, committed age ms ago. */
  private int stored(long age, int target) throws IOException {
    // A real session in the shadow installer lets the updater find or abandon it by id.
    int id = installer.createSession(new PackageInstaller.SessionParams(
        PackageInstaller.SessionParams.MODE_FULL_INSTALL));
    // commit() writes synchronously, so the next launch reads these values.
    prefs.edit().putInt("session", id).putLong("time", System.currentTimeMillis() - age)
        .putInt("target", target).commit();
    return id;
  }

  private void report(int ticket, int status, Intent confirmation) {
    // The broadcast goes straight to the Result receiver with the extras Android would send; the
    // idle delivers it before the test checks anything.
    context.sendBroadcast(new Intent(context, PreviewUpdates.Result.class).putExtra("ticket", ticket)
        .putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(Intent.EXTRA_INTENT, confirmation));
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void startJoinsTheUpdaterToTheActivity() throws Exception {
    release(2, APK);
    ActivityController<MainActivity> app = launch();
    MainActivity activity = app.get();
    assertEquals("ca.mitano.mobile", activity.getPackageName());
    // The app starts at versionCode 1, so a feed requiring 2 is newer.
    assertEquals(1, activity.getPackageManager().getPackageInfo("ca.mitano.mobile", 0).versionCode);
    assertSame(activity.web, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
    AlertDialog prompt = alert("update available");
    // Destroying the activity must dismiss the prompt it owns.
    app.pause().stop().destroy();
    assertFalse(prompt.isShowing());
  }

  @Test
  public void resumeWithANewerFeedPrompts() throws Exception {
    release(2, APK);
    launch();
    AlertDialog prompt = alert("update available");
    assertEquals("Later", prompt.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    assertEquals("Update now", prompt.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
  }

  @Test
  public void updateNowAsksForTheInstallPermission() throws Exception {
    release(2, APK);
    ActivityController<MainActivity> app = launch();
    press(alert("update available"), DialogInterface.BUTTON_POSITIVE);
    Intent settings = shadowOf((Application) context).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
    assertEquals("package:ca.mitano.mobile", settings.getDataString());
    // Resuming while the permission is still refused cancels with a toast instead of downloading.
    app.pause().resume();
    assertEquals("Installation cancelled. You can update next time.", ShadowToast.getTextOfLatestToast());

    app.pause().resume();
    press(alert("update available"), DialogInterface.BUTTON_POSITIVE);
    shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(true);
    // Once the permission is granted, the next resume starts the download and shows the lock.
    app.pause().resume();
    assertTrue(lock().startsWith("Updating "));
  }

  @Test
  public void downloadCommitsAVerifiedPackage() throws Exception {
    int id = download();
    assertEquals("ca.mitano.mobile", installer.getSessionInfo(id).getAppPackageName());
  }

  @Test
  public void installResultReachesTheReceiver() throws Exception {
    download();
    assertNull(lock());
    assertTrue(ShadowToast.getTextOfLatestToast().endsWith(" updated"));
    // A finished install removes the stored session.
    assertFalse(prefs.contains("session"));

    // Target 3 is above the installed 2, so a failure for this session shows the incomplete
    // notice.
    report(stored(0, 3), PackageInstaller.STATUS_FAILURE, null);
    alert("Update incomplete");
  }

  @Test
  public void resumeMidUpdateShowsTheLock() throws Exception {
    // A session committed 200 000 ms ago with target 2 above installed 1 makes the launch show the
    // waiting lock.
    stored(200_000, 2);
    launch();
    assertEquals("Waiting for Android to finish…", lock());

    prefs.edit().clear().commit();
    accept(APK);
    // A second activity built during a download shows the lock with the updating label too.
    Robolectric.buildActivity(MainActivity.class).create().start().resume();
    assertTrue(lock().startsWith("Updating "));
  }

  @Test
  public void feedsNotNewerOrMalformedBringNoPrompt() throws Exception {
    String digest = ", \"sha256\": \"";
    // The cases are an unchanged version 1, an uppercase digest, no feed at all (404) and cut-off
    // JSON; the test expects none of them to show a dialog.
    for (String json : new String[] {"{\"androidRequired\": 1" + digest + "a".repeat(64) + "\"}",
        "{\"androidRequired\": 2" + digest + "A".repeat(64) + "\"}", null, "{\"androidRequired\": 2,"}) {
      empty();
      if (json != null) feed(json);
      launch();
      settle();
    }
    assertTrue(ShadowDialog.getShownDialogs().isEmpty());
  }

  @Test
  public void packageWithAnotherDigestEndsIncomplete() throws Exception {
    accept("release 3".getBytes(UTF_8));
    alert("Update incomplete");
    assertTrue(installer.getAllSessions().isEmpty());
    assertTrue(prefs.getAll().isEmpty());
  }

  @Test
  public void resultsForAnotherTicketOrNoInstanceShowNothing() throws Exception {
    int id = stored(0, 2);
    ActivityController<MainActivity> app = launch();
    // A ticket that is not the stored session's id is ignored, so the lock and the stored id stay.
    report(id + 1, PackageInstaller.STATUS_SUCCESS, null);
    assertEquals("Waiting for Android to finish…", lock());
    assertEquals(id, prefs.getInt("session", -1));

    app.pause().stop().destroy();
    assertNull(lock());
    // With no activity alive, a success still clears the stored session but shows no toast.
    report(id, PackageInstaller.STATUS_SUCCESS, null);
    assertFalse(prefs.contains("session"));
    assertNull(ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void pendingUserActionConfirmsOnlyWhileVisible() throws Exception {
    int id = stored(0, 2);
    ActivityController<MainActivity> app = launch();
    Intent confirmation = new Intent("android.content.pm.action.CONFIRM_INSTALL");
    // While the activity is resumed, the pending action starts Android's confirmation activity.
    report(id, PackageInstaller.STATUS_PENDING_USER_ACTION, confirmation);
    assertEquals(confirmation.getAction(),
        shadowOf((Application) context).getNextStartedActivity().getAction());

    app.pause();
    // After pause the same report abandons the session and shows the incomplete notice.
    report(id, PackageInstaller.STATUS_PENDING_USER_ACTION, confirmation);
    assertNull(installer.getSessionInfo(id));
    alert("Update incomplete");
  }

  @Test
  public void staleOrUnknownSessionsAreJudgedByTheInstalledVersion() throws Exception {
    // A session stored 300 000 ms ago whose target 1 is already installed is abandoned and
    // reported as updated.
    int old = stored(300_000, 1);
    launch();
    assertNull(installer.getSessionInfo(old));
    assertTrue(ShadowToast.getTextOfLatestToast().endsWith(" updated"));

    // The session is abandoned before launch, and target 2 is above the installed 1, so the launch
    // shows the incomplete notice.
    installer.abandonSession(stored(0, 2));
    launch();
    alert("Update incomplete");
  }
}
