/*
 * The app's start in its host: Robolectric creates and resumes MainActivity while
 * stubs/ReleaseServer.java serves release 2, and the prompt that the updater builds from the served
 * feed is printed. Run with: mvn -B test -Dtest=Start
 */
package ca.mitano.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void start() throws Exception {
    PreviewUpdatesTest.serve();
    try {
      PreviewUpdatesTest.release(2, PreviewUpdatesTest.APK);
      Robolectric.buildActivity(MainActivity.class).setup();
      AlertDialog prompt = PreviewUpdatesTest.alert("update available");
      System.out.println(shadowOf(prompt).getTitle() + "\n" + shadowOf(prompt).getMessage() + "\n["
          + prompt.getButton(DialogInterface.BUTTON_NEGATIVE).getText() + "] ["
          + prompt.getButton(DialogInterface.BUTTON_POSITIVE).getText() + "]");
    } finally {
      PreviewUpdatesTest.stop();
    }
  }
}
