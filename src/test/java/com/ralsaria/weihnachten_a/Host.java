package com.ralsaria.weihnachten_a;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.android.billingclient.api.ProxyBillingActivity;
import com.android.vending.billing.PlayStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The host's part around the app, for the start and the tests: Robolectric runs MainActivity, and
 * this plays the device and the user. The page's commands go to the WebViewClient as the page
 * would send them; the Play store stand-in is registered for the billing BIND intent; ffprobe is
 * the media player's decoder; the microphone, the download manager and a sharing app are files.
 */
final class Host {
  static final String BILLING_BIND = "com.android.vending.billing.InAppBillingService.BIND";

  /** Keeps every script the app evaluates in the page. */
  @Implements(WebView.class)
  public static class JavascriptLog extends ShadowWebView {
    /**
     * Static, because Robolectric makes one shadow per WebView. Every WebView of the run logs into
     * this list, and each Host empties it.
     */
    static final List<String> evaluated = new ArrayList<>();

    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      evaluated.add(script);
      // Passing the script on keeps ShadowWebView's own handling, so the log only watches.
      super.evaluateJavascript(script, callback);
    }
  }

  final Application app = RuntimeEnvironment.getApplication();
  final PlayStore store;
  ActivityController<MainActivity> controller;
  MainActivity activity;
  /**
   * AsyncTasks started and not yet finished. settle() waits until this is zero.
   */
  private final AtomicInteger backgroundTasks = new AtomicInteger();
  /**
   * The request answered last. getLastRequestedPermission keeps returning it, and this keeps it
   * from being answered twice.
   */
  private ShadowActivity.PermissionsRequest answered;

  /** A device with the Play store (billing API version 17) when withStore. */
  Host(boolean withStore) {
    this(withStore ? new PlayStore(RuntimeEnvironment.getApplication(), 17) : null);
  }

  /** A device with that Play store, or none. */
  Host(PlayStore store) {
    this.store = store;
    // The list is static, so without this a test would see the scripts of earlier tests.
    JavascriptLog.evaluated.clear();
    // FileProvider keeps the roots of the first app it served; each test's app has its own.
    ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    // Each sound's duration comes from ffprobe reading the player's data source path. The
    // preparation delay is 0, so prepare finishes at once.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
        durationOf(ReflectionHelpers.getField(source, "dataSource")), 0));
    // AsyncTasks run on real threads instead of the paused looper. The count rises before the
    // thread starts, so settle() sees the task even before it runs.
    ShadowPausedAsyncTask.overrideExecutor(task -> {
      backgroundTasks.incrementAndGet();
      new Thread(() -> {
        try {
          task.run();
        } finally {
          // Counted down in finally, so a task that throws does not keep settle() busy.
          backgroundTasks.decrementAndGet();
        }
      }).start();
    });
    // bindService to this component hands out the store. The ResolveInfo lets a query for the BIND
    // intent find it; without it the billing client finds no service.
    if (store != null) {
      ComponentName name = new ComponentName("com.android.vending", PlayStore.class.getName());
      shadowOf(app).setComponentNameAndServiceForBindService(name, store);
      ResolveInfo info = new ResolveInfo();
      info.serviceInfo = new ServiceInfo();
      info.serviceInfo.packageName = name.getPackageName();
      info.serviceInfo.name = name.getClassName();
      shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(BILLING_BIND).setPackage("com.android.vending"), info);
    }
  }

  MainActivity start() {
    return start(new Intent(Intent.ACTION_MAIN));
  }

  MainActivity start(Intent intent) {
    // setup() runs create, start, resume and makes the activity visible.
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    activity = controller.get();
    settle();
    return activity;
  }

  /** The page's command, as the page sends it. */
  boolean send(String url) {
    WebView webView = activity.webView;
    // Calls the WebViewClient directly, as when the page navigates to that URL. Returns whether
    // the app took the URL itself.
    boolean handled = shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    settle();
    return handled;
  }

  /** Presses a button (-1, -2 or -3) of the dialog on screen. */
  void tap(int which) {
    // -1, -2 and -3 are the positive, negative and neutral buttons. Throws when no dialog is on
    // screen.
    dialog().getButton(which).performClick();
    settle();
  }

  /** The user taps Allow when the app asks for a permission. */
  boolean allowAskedPermission() {
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    // Compared by identity: a request already answered counts as none.
    if (request == null || request == answered) {
      return false;
    }
    answered = request;
    shadowOf(app).grantPermissions(request.requestedPermissions);
    // All zeros, which is PERMISSION_GRANTED for every permission asked.
    int[] results = new int[request.requestedPermissions.length];
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    settle();
    return true;
  }

  /** The microphone: the file lands where the recorder writes. */
  void mic(File sound) throws IOException {
    // Replaces whatever the recorder has already written at its output path.
    Files.copy(sound.toPath(), new File(shadowOf(activity.recorder).getOutputPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
  }

  /** The download manager finishes the app's download with that file. */
  void download(File zip) throws IOException {
    DownloadManager manager = app.getSystemService(DownloadManager.class);
    DownloadManager.Request request = shadowOf(manager).getRequest(activity.downloadId);
    // The file and the status must be in place before the broadcast, because the app reads them
    // when it hears it.
    Files.copy(zip.toPath(), new File(shadowOf(request).getDestination().getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
    shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
    app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, activity.downloadId));
    settle();
  }

  /** A sharing app starts the app with a VIEW intent for that file's content. */
  MainActivity open(File file) throws IOException {
    // Encoding keeps a name with spaces or slashes as one path segment.
    Uri uri = Uri.parse("content://sharing.app/files/" + Uri.encode(file.getName()));
    shadowOf(app.getContentResolver()).registerInputStream(uri, new FileInputStream(file));
    // An activity already running is torn down first, so the VIEW intent starts a fresh one.
    if (controller != null) {
      controller.pause().stop().destroy();
    }
    return start(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/christklang"));
  }

  /**
   * Android starts the ProxyBillingActivity that the app asked for; the Play store's purchase
   * screen answers it. Returns the screen's answer, or null when no purchase was started.
   */
  Intent purchaseScreen() {
    // Only peeks, so an activity that is not the billing proxy stays queued for the caller.
    Intent started = shadowOf(app).peekNextStartedActivity();
    if (started == null || started.getComponent() == null || !ProxyBillingActivity.class.getName().equals(started.getComponent().getClassName())) {
      return null;
    }
    shadowOf(app).getNextStartedActivity();
    Activity proxy = Robolectric.buildActivity(ProxyBillingActivity.class, started).setup().get();
    // The proxy has started the buy intent for a result. Its request code is needed to answer it.
    ShadowActivity.IntentSenderRequest request = shadowOf(proxy).getLastIntentSenderRequest();
    PendingIntent buyIntent = started.getParcelableExtra("BUY_INTENT");
    Intent answer = store.purchaseScreen(shadowOf(buyIntent).getSavedIntent());
    shadowOf(proxy).callOnActivityResult(request.requestCode, Activity.RESULT_OK, answer);
    settle();
    return answer;
  }

  /** Idles the main looper until the app's background tasks have been done for two rounds. */
  void settle() {
    int quietRounds = 0;
    // At most 2000 rounds of at least 5 ms, so settle() gives up after about 10 seconds.
    for (int round = 0; round < 2000 && quietRounds < 2; round++) {
      shadowOf(Looper.getMainLooper()).idle();
      // Before start() there is no activity and so no billing executor to wait on.
      ThreadPoolExecutor billing = activity == null ? null : (ThreadPoolExecutor) activity.billingClient.executor;
      // The billing executor is busy while fewer tasks are completed than were submitted.
      boolean busy = backgroundTasks.get() > 0 || billing != null && billing.getCompletedTaskCount() < billing.getTaskCount();
      // Two quiet rounds in a row are needed. A task that just finished may have posted work that
      // the next idle() starts.
      quietRounds = busy ? 0 : quietRounds + 1;
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
        // The interrupt flag is restored so the caller still sees it.
        Thread.currentThread().interrupt();
        return;
      }
    }
  }

  /** The intent that the app shared through the next chooser it started. */
  Intent shared() {
    // The chooser carries the shared intent in EXTRA_INTENT. This takes the started activity off
    // the queue, and fails when nothing was started.
    return shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
  }

  /** The dialog on screen, or null. */
  AlertDialog dialog() {
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    // The latest dialog may already be dismissed; then null.
    return dialog != null && dialog.isShowing() ? dialog : null;
  }

  /** The message of the dialog on screen. */
  String message() {
    return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
  }

  File files() {
    return activity.getExternalFilesDir(null);
  }

  List<String> javascript() {
    return JavascriptLog.evaluated;
  }

  String log() {
    StringBuilder text = new StringBuilder();
    for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
      text.append(item.tag).append(": ").append(item.msg).append('\n');
    }
    return text.toString();
  }

  NotificationManager notifications() {
    return app.getSystemService(NotificationManager.class);
  }

  /** The length of a sound in milliseconds, as ffprobe reads it. */
  static int durationOf(String path) {
    try {
      Process ffprobe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", path).start();
      // Output is read before waitFor, so a full pipe cannot stall ffprobe. With csv=p=0 it is a
      // bare number of seconds.
      String seconds = new String(ffprobe.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
      ffprobe.waitFor();
      // Truncates: "2.0235" gives 2023 ms.
      return (int) (Double.parseDouble(seconds) * 1000);
    } catch (IOException | InterruptedException | NumberFormatException e) {
      // Empty or non-numeric output, such as for a file that is not audio, ends here.
      throw new IllegalStateException("ffprobe cannot read " + path, e);
    }
  }

  /** A sound made with ffmpeg's lavfi source, such as "sine=frequency=440:duration=2". */
  static File sound(File dir, String name, String source, String... filters) throws IOException, InterruptedException {
    File file = new File(dir, name);
    // -y overwrites an existing file, and -v error keeps ffmpeg quiet unless it fails.
    List<String> command = new ArrayList<>(List.of("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", source));
    // Filters go between the input and the output file, for example "-af", "volume=-10dB".
    command.addAll(List.of(filters));
    command.add(file.getPath());
    // inheritIO shows ffmpeg's errors in the test output. A nonzero exit code means no usable
    // file.
    if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) {
      throw new IOException("ffmpeg could not make " + name);
    }
    return file;
  }
}
