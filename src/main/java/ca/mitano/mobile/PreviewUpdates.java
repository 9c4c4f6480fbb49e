/*
 * Checks a JSON release feed whenever the host activity resumes and offers an update when the
 * feed's required version code is above the installed one. If accepted, it downloads the package,
 * checks its SHA-256 against the feed and commits it through Android's PackageInstaller. The host
 * drives it through resume, pause and destroy. The static active field lets the separately created
 * Result receiver reach the current instance. The session id, commit time and target version are
 * kept in SharedPreferences so a later resume can keep waiting or give up. A full-screen,
 * non-cancelable dialog covers the app during work, and finish removes it.
 */
package ca.mitano.mobile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

public final class PreviewUpdates {
  private static final String FEED = "https://downloads.example/mobile-release.json";
  private static final String APK = "https://downloads.example/app-android.apk";
  private static final String PREFS = "previewUpdates";
  /**
   * Static so that an instance created after the activity is recreated sees a running download and
   * shows the lock instead of checking the feed again.
   */
  private static boolean downloading;
  /**
   * Latest constructed instance; background threads and the receiver compare against it so they
   * only touch the current activity's dialogs.
   */
  private static PreviewUpdates active;
  private final MainActivity host;
  private final PackageInstaller installer;
  private final SharedPreferences prefs;
  private AlertDialog prompt;
  private Dialog lock;
  private ProgressBar bar;
  private TextView label;
  /**
   * checking prevents overlapping feed requests; visible follows pause/resume; permission records
   * that the user was sent to the unknown-sources settings screen, so the next resume continues
   * from there.
   */
  private boolean checking, visible, permission;
  /**
   * digest and target are copied from the feed when the prompt is shown and read later by the
   * download thread.
   */
  private String digest;
  private int target;

  PreviewUpdates(MainActivity host) {
    this.host = host;
    active = this;
    prefs = host.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    installer = host.getPackageManager().getPackageInstaller();
  }

  void pause() {
    visible = false;
  }

  void destroy() {
    // Cleared only if no newer instance has already replaced this one.
    if (active == this) active = null;
    if (lock != null) lock.dismiss();
    if (prompt != null) prompt.dismiss();
  }

  void resume() {
    visible = true;
    if (downloading) {
      block();
      return;
    }

    // A recently committed install session is still pending; keep waiting for it.
    int id = prefs.getInt("session", -1);
    // Example: committed at time T, a resume at T+200 s gives age 200000, which is below 300000,
    // so it keeps waiting; at T+301 s, a negative age after a clock change, or a session Android
    // no longer knows, the session is abandoned and finish judges success from the installed
    // version.
    if (id >= 0) {
      PackageInstaller.SessionInfo session = installer.getSessionInfo(id);
      long age = System.currentTimeMillis() - prefs.getLong("time", 0);
      if (session == null || age < 0 || age >= 300_000L) {
        abandon(id);
        finish(false);
      } else {
        block();
        label.setText("Waiting for Android to finish…");
        bar.setIndeterminate(true);
        // Polls every 1.5 s; each poll re-enters resume, which re-reads the stored session, and
        // stops once the instance is replaced, paused or unlocked.
        label.postDelayed(() -> {
          if (active == this && visible && lock != null) resume();
        }, 1_500);
      }
      return;
    }

    // Consumed once, on the first resume after returning from the settings screen.
    if (permission) {
      permission = false;
      if (host.getPackageManager().canRequestPackageInstalls()) start();
      else Toast.makeText(host, "Installation cancelled. You can update next time.",
          Toast.LENGTH_LONG).show();
      return;
    }
    // Skips the check while one is running, the lock is up or the prompt is already showing.
    if (checking || lock != null || (prompt != null && prompt.isShowing())) return;
    checking = true;
    new Thread(() -> {
      try {
        HttpURLConnection connection = open(FEED);
        String json;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
            connection.getInputStream(), "UTF-8"))) {
          StringBuilder builder = new StringBuilder();
          // Reads at most 4096 characters; a longer body is cut off, JSON parsing then fails, and
          // the catch below drops it silently.
          for (int c; (c = reader.read()) != -1 && builder.length() < 4096; )
            builder.append((char) c);
          json = builder.toString();
        } finally {
          connection.disconnect();
        }
        JSONObject release = new JSONObject(json);
        int required = release.getInt("androidRequired");
        String sha256 = release.getString("sha256");
        // The hash must be 64 lowercase hex characters, the same form start builds from the
        // downloaded bytes.
        if (required > installed() && sha256.matches("[a-f0-9]{64}")) {
          host.runOnUiThread(() -> {
            // The fetch finished off the UI thread, so the activity may meanwhile be paused,
            // finishing or replaced.
            if (active != this || !visible || host.isFinishing()) return;
            digest = sha256;
            target = required;
            prompt = new AlertDialog.Builder(host)
                .setTitle("Lumora update available")
                .setMessage("Would you like to update now? Lumora will pause while Android installs the update. Reopen it when installation finishes.")
                .setNegativeButton("Later", null)
                .setPositiveButton("Update now", (dialog, choice) -> {
                  if (host.getPackageManager().canRequestPackageInstalls()) {
                    start();
                    return;
                  }
                  try {
                    // Set before leaving so the resume after returning either starts the download
                    // or shows the cancelled message.
                    permission = true;
                    host.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + host.getPackageName())));
                  } catch (Exception e) {
                    permission = false;
                    finish(false);
                  }
                })
                .show();
          });
        }
      } catch (Exception ignored) {
      } finally {
        // Reset on the UI thread in every outcome, including network and parse errors.
        host.runOnUiThread(() -> checking = false);
      }
    }).start();
  }

  /**
   * Builds the lock only once; bar and label belong to it and receive download progress and status
   * text.
   */
  private void block() {
    if (lock != null) return;
    lock = new Dialog(host, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen);
    lock.setCancelable(false);
    LinearLayout layout = new LinearLayout(host);
    layout.setGravity(Gravity.CENTER);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setBackgroundColor(0xfffffaf8);

    bar = new ProgressBar(host, null, android.R.attr.progressBarStyleHorizontal);
    bar.setMax(100);

    FrameLayout logo = new FrameLayout(host);
    ImageView icon = new ImageView(host);
    icon.setImageDrawable(host.getApplicationInfo().loadIcon(host.getPackageManager()));
    icon.setAlpha(0.48f);
    // 108 dp in pixels; the icon takes two thirds of it, the spinner the full size, and the
    // progress bar twice the width with wrap-content height.
    int size = (int) (108f * host.getResources().getDisplayMetrics().density);
    logo.addView(icon, new FrameLayout.LayoutParams(size * 2 / 3, size * 2 / 3, Gravity.CENTER));
    logo.addView(new ProgressBar(host), size, size);
    layout.addView(logo);

    label = new TextView(host);
    label.setTextSize(20);
    label.setTextColor(0xff48643d);
    label.setText("Updating Lumora…");
    label.setGravity(Gravity.CENTER);
    layout.addView(label);
    layout.addView(bar, size * 2, LinearLayout.LayoutParams.WRAP_CONTENT);
    lock.setContentView(layout);
    lock.show();
    // The host's web view stays paused while the lock is shown; finish resumes it.
    host.web.onPause();
  }

  private void start() {
    downloading = true;
    block();
    new Thread(() -> {
      int id = -1;
      try {
        HttpURLConnection connection = open(APK);
        byte[] apk;
        try (InputStream input = connection.getInputStream();
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
          // Content-Length, or -1 when the server does not send it.
          int size = connection.getContentLength(), read;
          byte[] buffer = new byte[16_384];
          while ((read = input.read(buffer)) != -1) {
            // Caps the download at 16 MiB (16,777,216 bytes).
            if (output.size() + read > 16_777_216) throw new IOException();
            output.write(buffer, 0, read);
            // Download fills 0–90 of the bar's 100; e.g. 4,500,000 of 10,000,000 bytes gives 40.
            // The long multiply avoids int overflow, and an unknown length makes the bar
            // indeterminate.
            int progress = size > 0 ? (int) (output.size() * 90L / size) : 0;
            host.runOnUiThread(() -> {
              if (lock != null) {
                bar.setIndeterminate(size <= 0);
                bar.setProgress(progress);
              }
            });
          }
          apk = output.toByteArray();
        } finally {
          connection.disconnect();
        }

        StringBuilder sha = new StringBuilder();
        // Two lowercase hex digits per byte, comparable with the feed's digest.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(apk))
          sha.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        // Also aborts if the target is no longer newer than the installed version.
        if (!digest.equals(sha.toString()) || target <= installed()) throw new IOException();

        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(host.getPackageName());
        params.setSize(apk.length);
        // On API 31 and above, requires the user to confirm the install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
          params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
        id = installer.createSession(params);
        try (PackageInstaller.Session session = installer.openSession(id)) {
          try (OutputStream output = session.openWrite("base.apk", 0, apk.length)) {
            output.write(apk);
            session.fsync(output);
          }
          // The session id serves as both extra and request code, giving each session its own
          // PendingIntent. It is mutable on API 31+ so the installer can add its status extras.
          Intent intent = new Intent(host, Result.class).putExtra("ticket", id);
          int flags = PendingIntent.FLAG_UPDATE_CURRENT
              | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
          PendingIntent result = PendingIntent.getBroadcast(host, id, intent, flags);
          // Saved synchronously before commit so the result broadcast and later resumes can match
          // this session; if saving fails, the session is abandoned.
          if (!prefs.edit().putInt("session", id).putLong("time", System.currentTimeMillis())
              .putInt("target", target).commit()) throw new IOException();
          session.commit(result.getIntentSender());
        }
        host.runOnUiThread(() -> {
          downloading = false;
          if (active != null && active.lock != null) {
            active.bar.setIndeterminate(true);
            active.label.setText("Confirm the Android update");
          }
        });
      } catch (Exception e) {
        // Any failure abandons a created session, clears stored state and reports an incomplete
        // update.
        if (id >= 0) abandon(id);
        host.runOnUiThread(() -> {
          downloading = false;
          prefs.edit().clear().apply();
          if (active != null) active.finish(false);
        });
      }
    }).start();
  }

  /**
   * Receives install status for committed sessions. Broadcasts whose id differs from the stored
   * session are ignored. A pending-user-action status launches the system confirmation if an
   * instance is visible; otherwise the session is abandoned and treated as failed.
   */
  public static class Result extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent incoming) {
      SharedPreferences stored = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
      int id = incoming.getIntExtra("ticket", -1);
      if (id < 0 || stored.getInt("session", -1) != id) return;

      int status = incoming.getIntExtra(PackageInstaller.EXTRA_STATUS,
          PackageInstaller.STATUS_FAILURE);
      if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
        Intent confirmation = incoming.getParcelableExtra(Intent.EXTRA_INTENT);
        if (active != null && active.visible && confirmation != null) {
          try {
            active.host.startActivity(confirmation);
            return;
          } catch (Exception ignored) { }
        }
        try {
          context.getPackageManager().getPackageInstaller().abandonSession(id);
        } catch (Exception ignored) { }
      }
      // Without a live instance only the stored state is cleared; a later resume finds no session.
      if (active != null) active.finish(status == PackageInstaller.STATUS_SUCCESS);
      else stored.edit().clear().apply();
    }
  }

  private int installed() throws Exception {
    return host.getPackageManager().getPackageInfo(host.getPackageName(), 0).versionCode;
  }

  private static HttpURLConnection open(String address) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
    // Redirects are not followed, so a 3xx response counts as failure like any other non-200 code.
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(6_000);
    connection.setReadTimeout(12_000);
    connection.setUseCaches(false);
    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
      connection.disconnect();
      throw new IOException();
    }
    return connection;
  }

  private void abandon(int id) {
    try {
      installer.abandonSession(id);
    } catch (Exception ignored) { }
  }

  /**
   * Also counts as success when the installed version has reached the stored target; with no
   * target stored, MAX_VALUE keeps it false. If the version lookup throws, the passed value
   * stands.
   */
  private void finish(boolean success) {
    try {
      success = success || installed() >= prefs.getInt("target", Integer.MAX_VALUE);
    } catch (Exception ignored) { }
    prefs.edit().clear().apply();
    if (lock != null) {
      lock.dismiss();
      lock = null;
      host.web.onResume();
    }
    if (success) Toast.makeText(host, "Lumora updated", Toast.LENGTH_SHORT).show();
    else new AlertDialog.Builder(host).setTitle("Update incomplete")
        .setMessage("Your current app is still available. Reopen Lumora to try again.")
        .setPositiveButton("OK", null)
        .show();
  }
}
