/*
 * Drives MainActivity end to end through Host. Each test starts the activity, sends the page's
 * commands as URLs and taps dialog buttons by their DialogInterface numbers (-1 positive, -2
 * negative, -3 neutral). It then checks files under the external files dir, scripts evaluated in
 * the page, started intents, notifications and the players. Host.settle runs after every step, so
 * a check sees the work that step posted. Only delayed posts, such as the playlist hand-over and
 * the end of playback, need the main looper idled for a set time.
 */
package com.ralsaria.weihnachten_a;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** What the app does other than billing and ffmpeg, as the page and the device drive them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.JavascriptLog.class)
public class AppTest {
  /**
   * This is an instance field, so JUnit builds a new Host for each test, and with it a cleared
   * script log and a fresh store.
   */
  private final Host host = new Host(true);

  @Test
  public void startLoadsThePageLockedAndCopiesTheStems() {
    MainActivity activity = host.start();
    // purch=0 marks the locked version; the unlock test expects purch=1 after a restart.
    assertEquals("file:///android_asset/Web/index.html?platform=android&version=1.1.0&lang=de&purch=0", activity.webView.getUrl());
    // Exactly six stems are copied into audios before any download.
    assertEquals(6, new File(host.files(), "audios").list().length);
    assertTrue(new File(host.files(), "records").isDirectory());
    assertNull(host.dialog());
  }

  @Test
  public void startResumesAnInterruptedUnzip() throws Exception {
    // An Audio.zip left in the external files dir, together with the isunzipping flag, makes start
    // finish the unzip: the entry appears in audios and the archive is deleted.
    zip(new File(host.app.getExternalFilesDir(null), "Audio.zip"));
    PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("com.example.christmas.isunzipping", true).apply();
    host.start();
    assertTrue(new File(host.files(), "audios/Audio3_1.m4a").exists());
    assertFalse(new File(host.files(), "Audio.zip").exists());
  }

  @Test
  public void openingASharedPlaylistHandsItToThePageASecondLater() throws Exception {
    File plan = new File(host.app.getCacheDir(), "Advent.geplantes");
    Files.writeString(plan.toPath(), "{\"lieder\":[2,1]}");
    host.open(plan);
    // Host.open has settled, but settling only runs what is due now, so the hand-over posted one
    // second ahead is still pending here.
    assertFalse(host.javascript().toString().contains("setAndroidGeplantes"));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertTrue(host.javascript().contains("setAndroidGeplantes({\"lieder\":[2,1]});"));
  }

  @Test
  public void playersTellTheDurationAndTheEnd() {
    MainActivity activity = host.start();
    // The song name arrives percent-encoded, as the page sends it.
    host.send("setsong:1/Stille%20Nacht");
    host.send("setupplayer:1/");
    host.send("setupplayer:1/Audio1_1.m4a");
    // 4000 is what ffprobe reads for this stem, through Host's media info provider.
    assertTrue(host.javascript().contains("setDuration(4000);"));
    host.send("setvolume:1/0.5");
    assertEquals(0.5f, activity.volume1, 0f);
    host.send("play");
    assertTrue(activity.player1.isPlaying());
    host.send("pause");
    assertFalse(activity.player1.isPlaying());
    host.send("rewind");
    host.send("play");
    // Five seconds of looper time pass the 4000 ms end, so the completion reaches the page as
    // audioEnded().
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    assertTrue(host.javascript().contains("audioEnded();"));
  }

  @Test
  public void calibrationOffsetsTheRecordingAgainstTheStems() throws Exception {
    MainActivity activity = host.start();
    // A copy of the stem, named Recording1 after song 1, serves as the song's recording and lets
    // player0 get ready once the song is set.
    Files.copy(new File(host.files(), "audios/Audio1_1.m4a").toPath(), new File(host.files(), "records/Recording1.m4a").toPath());
    host.send("setsong:1/Stille%20Nacht");
    assertTrue(activity.isPlayer0Ready);
    host.send("setupplayer:1/");
    host.send("setupplayer:1/Audio1_1.m4a");
    // With calibration 60, player1 ends up 100 ms ahead of player0 (1100 − 1000). With 40 the gap
    // turns round to 0 − 100 = −100, and the earlier seek to 1000 ms is not kept.
    host.send("setcalibration:60");
    host.send("seekto:10");
    assertEquals(1000, activity.player0.getCurrentPosition());
    assertEquals(1100, activity.player1.getCurrentPosition());
    host.send("setcalibration:40");
    assertEquals(100, activity.player0.getCurrentPosition());
    assertEquals(0, activity.player1.getCurrentPosition());
  }

  @Test
  public void recordAsksForTheMicrophoneFirst() {
    MainActivity activity = host.start();
    // Without RECORD_AUDIO no recorder is made, and the request goes out with code 1.
    host.send("record");
    assertNull(activity.recorder);
    assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);

    // With a rationale due, triggerpermissions first shows the explanation dialog; its positive
    // button asks again, this time with code 0.
    shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
    host.send("triggerpermissions");
    assertEquals("Um Audios aufnehmen zu können, braucht diese App Zugriff auf Ihr Mikrofon.", host.message());
    host.tap(-1);
    assertEquals(0, shadowOf(activity).getLastRequestedPermission().requestCode);

    // Granting answers the last request once. Recording then needs a song and writes to Temp.m4a
    // in records.
    assertTrue(host.allowAskedPermission());
    host.send("setsong:1/Stille%20Nacht");
    host.send("record");
    assertTrue(shadowOf(activity.recorder).getOutputPath().endsWith("/records/Temp.m4a"));
  }

  @Test
  public void deleteRecordingRemovesTheSongsRecording() throws Exception {
    host.start();
    File recording = new File(host.files(), "records/Recording2.m4a");
    Files.writeString(recording.toPath(), "take");
    host.send("setsong:2/O%20Tannenbaum");
    // deleterecording takes the current song's number, 2, to pick Recording2.m4a.
    host.send("deleterecording");
    assertFalse(recording.exists());
  }

  @Test
  public void recordingsAreListedSharedRenamedAndDeleted() throws Exception {
    host.start();
    Files.writeString(new File(host.files(), "records/0001 Stille Nacht.m4a").toPath(), "mix");
    host.send("getfiles");
    // The list reaches the page as a JSON array inside a single-quoted script string.
    assertTrue(host.javascript().contains("setFiles('[\"0001 Stille Nacht.m4a\"]');"));
    // Shared files go out through a chooser as content URIs of the app's FileProvider.
    host.send("sharesong:0001 Stille Nacht.m4a");
    Intent share = host.shared();
    assertEquals("audio/m4a", share.getType());
    assertContent("mix", share.getParcelableExtra(Intent.EXTRA_STREAM));
    // The old and new names are split at the slash and taken literally: the % in 100% is not
    // decoded.
    host.send("rename:0001 Stille Nacht.m4a/Wird's 100% schön.m4a");
    host.send("getfiles");
    // The apostrophe comes back escaped as \' so that the single-quoted string in the script stays
    // closed.
    assertTrue(host.javascript().contains("setFiles('[\"Wird\\'s 100% schön.m4a\"]');"));
    host.send("deletesong:Wird's 100% schön.m4a");
    // An empty list shows that deletesong removed the renamed file and that nothing else is left.
    assertArrayEquals(new String[0], new File(host.files(), "records").list());
  }

  @Test
  public void theScoreIsSharedUnderTheSongsName() throws Exception {
    host.start();
    host.send("setsong:2/O%20Tannenbaum");
    // The score of song 2 is the asset NotenExport2.pdf, shared byte for byte under the song's
    // name, with the space encoded in the URI.
    host.send("sharescore");
    Intent share = host.shared();
    assertEquals("application/pdf", share.getType());
    Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
    assertTrue(uri.toString().endsWith("/O%20Tannenbaum.pdf"));
    try (InputStream pdf = host.app.getContentResolver().openInputStream(uri); InputStream asset = host.app.getAssets().open("Web/NotenExport2.pdf")) {
      assertArrayEquals(asset.readAllBytes(), pdf.readAllBytes());
    }
  }

  @Test
  public void aPlaylistIsWrittenAndShared() throws Exception {
    host.start();
    // The argument is percent-encoded JSON; the shared file holds it decoded.
    host.send("shareplaylist:%7B%22lieder%22%3A%5B1%5D%7D");
    Intent share = host.shared();
    assertEquals("application/christklang", share.getType());
    assertContent("{\"lieder\":[1]}", share.getParcelableExtra(Intent.EXTRA_STREAM));
  }

  @Test
  public void mailGoesToAChooserWithItsParts() {
    host.start();
    // The mail command splits at $ into address, subject and body, and the body is
    // percent-decoded.
    host.send("mail://info@example.com$Frage$Hallo%20Welt");
    Intent mail = host.shared();
    assertEquals(Intent.ACTION_SEND, mail.getAction());
    assertArrayEquals(new String[] {"info@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    assertEquals("Frage", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    assertEquals("Hallo Welt", mail.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void purchaseDialogOffersVoucherAndLater() {
    host.start();
    // -1 buys, -2 leads the page to information.html, and -3 only closes the dialog.
    host.send("purchase");
    assertEquals("Vollversion kaufen", shadowOf(host.dialog()).getTitle());
    assertEquals("Jetzt kaufen", host.dialog().getButton(-1).getText().toString());
    host.tap(-2);
    assertTrue(host.javascript().contains("window.location='information.html';"));
    host.send("purchase");
    host.tap(-3);
    assertNull(host.dialog());
  }

  @Test
  public void unlockingShowsTheDownloadDialogUntilTheAudioIsThere() throws Exception {
    host.start();
    // dogoodstuff unlocks without billing and asks for the audio download; -2 puts the download
    // off.
    host.send("dogoodstuff");
    assertEquals("Audio-Files downloaden", shadowOf(host.dialog()).getTitle());
    host.tap(-2);
    host.send("setupplayer:1/");
    // A stem of song 3, not downloaded yet, brings the dialog back, and this time -2 is checked to
    // send the page to gesungenes.html.
    host.send("setupplayer:1/Audio3_1.m4a");
    host.tap(-2);
    assertTrue(host.javascript().contains("window.location='gesungenes.html';"));

    // A restart shows the unlock is kept, as purch=1, and the download dialog opens at start; -1
    // queues the download whose request the manager holds.
    host.controller.pause().stop().destroy();
    assertTrue(host.start().webView.getUrl().endsWith("&purch=1"));
    host.tap(-1);
    DownloadManager manager = host.app.getSystemService(DownloadManager.class);
    assertEquals("https://audio.example/Audio.zip", shadowOf(shadowOf(manager).getRequest(host.activity.downloadId)).getUri().toString());
    File zip = zip(new File(host.app.getCacheDir(), "Audio.zip"));
    host.download(zip);
    // Only the sound entries land in audios. The filter and the sort make the check independent of
    // other files and of listing order.
    String[] unzipped = new File(host.files(), "audios").list((dir, name) -> name.startsWith("Audio3"));
    java.util.Arrays.sort(unzipped);
    assertArrayEquals(new String[] {"Audio3_1.m4a", "Audio3_2.mp3"}, unzipped);
    assertFalse(new File(host.files(), "audios/liesmich.txt").exists());
    // The unzip runs with KillNotificationService started. Afterwards notification 101 reports the
    // end, while 777, the unzip notification, is gone.
    assertTrue(shadowOf(host.app).getAllStartedServices().stream().anyMatch(started -> started.getComponent().getClassName().equals(KillNotificationService.class.getName())));
    Notification done = shadowOf(host.notifications()).getNotification(101);
    assertEquals("Download abgeschlossen. Sie können nun alle Lieder benutzen.", done.extras.getString(Notification.EXTRA_TEXT));
    assertNull(shadowOf(host.notifications()).getNotification(777));

    host.controller.pause().stop().destroy();
    // Once the audio is there, a new start shows no dialog.
    host.start();
    assertNull(host.dialog());
  }

  @Test
  public void aFailedDownloadIsOfferedAgain() {
    host.start();
    host.send("dogoodstuff");
    host.tap(-1);
    DownloadManager manager = host.app.getSystemService(DownloadManager.class);
    // A failed status, broadcast as complete, leaves the audio missing, so the next use of a
    // song-3 stem offers the download again.
    shadowOf(shadowOf(manager).getRequest(host.activity.downloadId)).setStatus(DownloadManager.STATUS_FAILED);
    host.app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, host.activity.downloadId));
    host.settle();
    host.send("setupplayer:1/Audio3_1.m4a");
    assertEquals("Audio-Files downloaden", shadowOf(host.dialog()).getTitle());
  }

  @Test
  public void anArchiveEntryStaysInsideTheAudioFolder() throws Exception {
    host.start();
    host.send("dogoodstuff");
    host.tap(-1);
    // An entry that climbs out with .. must not be written next to audios.
    host.download(zip(new File(host.app.getCacheDir(), "Audio.zip"), "../Audio3_3.m4a"));
    assertFalse(new File(host.files(), "Audio3_3.m4a").exists());
  }

  @Test
  public void theUnzipNotificationGoesWithTheAppsTask() {
    // Calling onServiceConnected by hand posts the unzip notification 777; the service's
    // onTaskRemoved then cancels it.
    host.start().serviceConnection.onServiceConnected(null, null);
    assertTrue(shadowOf(host.notifications()).getNotification(777).extras.getString(Notification.EXTRA_TEXT).contains("Entzippe"));
    KillNotificationService service = Robolectric.buildService(KillNotificationService.class).create().get();
    assertNotNull(service.onBind(new Intent()));
    service.onTaskRemoved(new Intent());
    assertNull(shadowOf(host.notifications()).getNotification(777));
  }

  @Test
  public void backGoesBackInThePageThenLeaves() {
    MainActivity activity = host.start();
    // Two history entries let the first back press go back in the page; the second press finds
    // none left and finishes the activity.
    shadowOf(activity.webView).pushEntryToHistory(activity.webView.getUrl());
    shadowOf(activity.webView).pushEntryToHistory("file:///android_asset/Web/information.html");
    back(activity);
    assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
    assertFalse(activity.isFinishing());
    back(activity);
    assertTrue(activity.isFinishing());
  }

  /**
   * Makes a full press, down then up, followed by settle so that posted work runs.
   */
  private void back(MainActivity activity) {
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    host.settle();
  }

  /**
   * Checks that the URI comes from the app's FileProvider authority, then reads back the expected
   * UTF-8 text.
   */
  private void assertContent(String expected, Uri uri) throws Exception {
    assertTrue(uri.toString().startsWith("content://com.ralsaria.weihnachten_a.fileprovider/"));
    try (InputStream in = host.app.getContentResolver().openInputStream(uri)) {
      assertEquals(expected, new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }
  }

  /** An Audio.zip as the server has it: sounds, a text and macOS's leftovers; then those entries. */
  private static File zip(File file, String... more) throws Exception {
    // Closing the stream writes the zip's central directory, without which the archive could not
    // be read.
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
      // The four fixed entries come first, then any extra ones.
      for (String name : Stream.concat(Stream.of("Audio3_1.m4a", "Audio3_2.mp3", "liesmich.txt", "__MACOSX/._Audio3_1.m4a"), Stream.of(more)).toList()) {
        zip.putNextEntry(new ZipEntry(name));
        // Each entry holds its own name, so its bytes tell which entry was extracted.
        zip.write(name.getBytes(StandardCharsets.UTF_8));
      }
    }
    // Returns the file, so a call can build the archive and pass it on in one expression.
    return file;
  }
}
