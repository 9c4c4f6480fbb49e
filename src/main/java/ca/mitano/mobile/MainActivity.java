/*
 * The app's one activity: a WebView is its whole content, and the updater follows its lifecycle.
 * No address is loaded here; the updater itself pauses and resumes the web view around its work.
 */
package ca.mitano.mobile;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public final class MainActivity extends Activity {
  WebView web;
  private PreviewUpdates updates;

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    web = new WebView(this);
    setContentView(web);
    updates = new PreviewUpdates(this);
  }

  @Override
  protected void onResume() {
    super.onResume();
    updates.resume();
  }

  @Override
  protected void onPause() {
    updates.pause();
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    updates.destroy();
    super.onDestroy();
  }
}
