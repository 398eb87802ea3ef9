/*
 * Drives the whole app from the command line. main passes the words to a JUnit run of the single
 * test run through a system property, because Robolectric needs a test runner to set up the
 * device. run starts or opens the app and acts on each word in order. After each word it calls
 * report, which prints only what is new: counters and sets remember what was already printed. At
 * the end the main looper is drained and the app's files tree is listed. The process exits with 0
 * only if the run succeeded.
 */
package com.ralsaria.weihnachten_a;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The app's start: Robolectric launches MainActivity on a device with the Play store stand-in,
 * and each command-line word goes to the app as the page would send it. A few words do the
 * device's part: tap:-1|-2|-3 presses that button of the dialog on screen, mic:FILE is the
 * microphone, download:ZIP is the download manager finishing, open:FILE starts the app with a
 * VIEW intent for that file, back is the back key. It prints what the app does. With NO_PLAY_STORE
 * set in the environment, the device has no Play store.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.JavascriptLog.class)
public class Start {
  /**
   * Only log entries with these tags are printed; framework logging under other tags is dropped.
   */
  private static final Set<String> APP_TAGS = Set.of("weihnacht", "mobile-ffmpeg", "Exception", "BillingClient", "BillingBroadcastManager", "ProxyBillingActivity");
  private Host host;
  /**
   * Index of the next ShadowLog entry to print; report advances it so each entry appears once.
   */
  private int logs;
  /**
   * Index of the next page script to print, advanced the same way as logs.
   */
  private int scripts;
  /**
   * Dialogs already described, so a dialog that stays on screen is printed only once.
   */
  private final Set<Dialog> dialogs = new HashSet<>();
  /**
   * Keys of notifications already printed, built from id and text in report.
   */
  private final Set<Integer> notifications = new HashSet<>();

  public static void main(String[] words) {
    // JUnitCore cannot pass arguments to a test, so the words travel joined by newlines and run
    // splits them again. A word that contains a newline therefore becomes two words.
    System.setProperty("start.words", String.join("\n", words));
    Result result = new JUnitCore().run(Start.class);
    result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void run() throws Exception {
    host = new Host(System.getenv("NO_PLAY_STORE") == null);
    // With no words, splitting "" gives one empty word. The app is then started normally, and the
    // loop skips the empty word.
    String[] words = System.getProperty("start.words", "").split("\n");
    if (words[0].startsWith("open:")) {
      say("open", host.open(new File(words[0].substring(5))));
    } else {
      say("start", host.start());
    }
    for (String word : words) {
      // The == compares object identity, so only the first array element is skipped when open
      // consumed it. A later "open:" word is a separate String object and is still handled.
      if (word.isEmpty() || word == words[0] && word.startsWith("open:")) {
        continue;
      }
      System.out.println("\n> " + word);
      // A tap with no dialog showing is reported instead of passed to the host.
      if (word.startsWith("tap:") && host.dialog() == null) {
        System.out.println("no dialog on screen");
      } else if (word.startsWith("tap:")) {
        host.tap(Integer.parseInt(word.substring(4)));
      } else if (word.startsWith("mic:")) {
        host.mic(new File(word.substring(4)));
      } else if (word.startsWith("download:")) {
        host.download(new File(word.substring(9)));
      } else if (word.startsWith("open:")) {
        host.open(new File(word.substring(5)));
      } else if (word.equals("back")) {
        // A full back press needs both the down and the up event. After settling, isFinishing
        // shows whether the press closed the activity.
        host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        host.settle();
        System.out.println("app finishing: " + host.activity.isFinishing());
      } else {
        // Any other word goes to the app as a page command, and the host's answer is printed.
        System.out.println("handled: " + host.send(word));
      }
      report();
    }
    System.out.println("\n> the device runs on until nothing is left to do");
    // Runs every task still queued on the main looper, including delayed ones, before the last
    // report and the file listing.
    shadowOf(Looper.getMainLooper()).runToEndOfTasks();
    host.settle();
    report();
    System.out.println("\nfiles:");
    print(host.files(), "  ");
  }

  private void say(String what, MainActivity activity) {
    // Prints the page the WebView shows after the start or the open.
    System.out.println("> " + what + ": " + activity.webView.getUrl());
    report();
  }

  private void report() {
    List<ShadowLog.LogItem> items = ShadowLog.getLogs();
    // Continues from where the previous report stopped, so each log entry is printed once.
    for (; logs < items.size(); logs++) {
      ShadowLog.LogItem item = items.get(logs);
      if (APP_TAGS.contains(item.tag)) System.out.println("log " + item.tag + ": " + item.msg + (item.throwable == null ? "" : " " + item.throwable));
    }
    for (; scripts < host.javascript().size(); scripts++) {
      System.out.println("js " + host.javascript().get(scripts));
    }
    // Allowing a permission can make the app do more, so report calls itself again to print the
    // results.
    if (host.allowAskedPermission()) {
      System.out.println("permission asked and allowed: " + String.join(", ", shadowOf(host.activity).getLastRequestedPermission().requestedPermissions));
      report();
    }
    Intent started;
    // Skipped when the device has no Play store. Each answered purchase screen can lead to more
    // output, so report runs again until none is waiting.
    while (host.store != null && host.purchaseScreen() != null) {
      System.out.println("purchase screen answered");
      report();
    }
    // Takes every started activity off the queue. For an intent that wraps another, such as a
    // chooser, the wrapped intent is described too.
    while ((started = shadowOf(host.app).getNextStartedActivity()) != null) {
      Intent shared = started.getParcelableExtra(Intent.EXTRA_INTENT);
      System.out.println("intent " + started.getAction() + (shared == null ? "" : " of " + describe(shared)));
    }
    for (Dialog dialog : ShadowDialog.getShownDialogs()) {
      // add returns false for a dialog already in the set, so only dialogs newly on screen are
      // printed.
      if (dialog.isShowing() && dialogs.add(dialog)) {
        AlertDialog alert = (AlertDialog) dialog;
        // Buttons -1, -2 and -3 are the positive, negative and neutral buttons. A missing or
        // hidden button prints as empty brackets.
        System.out.println("dialog \"" + text(dialog.findViewById(androidx.appcompat.R.id.alertTitle)) + "\": "
            + text(dialog.findViewById(android.R.id.message)) + " [" + button(alert, -1) + "] [" + button(alert, -2) + "] [" + button(alert, -3) + "]");
      }
    }
    for (StatusBarNotification posted : host.notifications().getActiveNotifications()) {
      Bundle extras = posted.getNotification().extras;
      // The key mixes id and text: id 1 with a text hash of h gives 31 + h. A notification updated
      // with new text under the same id is therefore printed again.
      if (notifications.add(posted.getId() * 31 + extras.getCharSequence(Notification.EXTRA_TEXT).hashCode())) {
        System.out.println("notification " + posted.getId() + ": " + extras.getCharSequence(Notification.EXTRA_TITLE) + " - " + extras.getCharSequence(Notification.EXTRA_TEXT));
      }
    }
  }

  private static String describe(Intent intent) {
    StringBuilder text = new StringBuilder(intent.getAction() + " type " + intent.getType());
    Bundle extras = intent.getExtras();
    // An intent without extras gets an empty set, so only its action and type are printed.
    for (String key : extras == null ? Set.<String>of() : extras.keySet()) {
      Object value = extras.get(key);
      // String arrays are joined with commas; any other value is printed through its toString.
      text.append(", ").append(key).append('=').append(value instanceof String[] ? String.join(",", (String[]) value) : value);
    }
    return text.toString();
  }

  private static String button(AlertDialog dialog, int which) {
    Button button = dialog.getButton(which);
    return button == null || button.getVisibility() != android.view.View.VISIBLE ? "" : button.getText().toString();
  }

  private static String text(Object view) {
    // Gives "" for anything that is not a TextView, including the null from findViewById when the
    // dialog has no such view.
    return view instanceof TextView ? ((TextView) view).getText().toString() : "";
  }

  private static void print(File dir, String indent) {
    File[] files = dir.listFiles();
    // Sorting by path makes the listing the same from run to run, whatever order the file system
    // returns.
    java.util.Arrays.sort(files);
    for (File file : files) {
      System.out.println(indent + file.getName() + (file.isDirectory() ? "/" : " (" + file.length() + " bytes)"));
      if (file.isDirectory()) {
        print(file, indent + "  ");
      }
    }
  }
}
