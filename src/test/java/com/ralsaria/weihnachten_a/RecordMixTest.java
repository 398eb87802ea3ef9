/*
 * Checks how the app handles a take from the microphone. A quiet take is normalized, a loud one is
 * stored byte for byte, and a take that ffmpeg cannot read is kept as it came. It also checks that
 * a mix comes out as a stereo file named after the chosen song, with its timing set by the
 * calibration. Each test starts on song 1 and plays sounds built by Host.sound through record. It
 * then inspects the records folder in two ways: ffmpeg's volumedetect filter run through
 * CommandRunner, and an ffprobe process.
 */
package com.ralsaria.weihnachten_a;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import ffmpeg.CommandRunner;

/** Recording and mixing through Debian's ffmpeg. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.JavascriptLog.class)
public class RecordMixTest {
  /**
   * As in Start, where the argument is true unless NO_PLAY_STORE is set, true gives the device a
   * Play store.
   */
  private final Host host = new Host(true);
  /**
   * The folder where the tests expect recordings and mixes to appear; they list it or read files
   * from it.
   */
  private File records;

  @Before
  public void startOnTheFirstSong() {
    // The permission is granted before the app starts, so the record command finds it already
    // allowed.
    org.robolectric.Shadows.shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    host.start();
    records = new File(host.files(), "records");
    // The tests expect the mix to be named "0001 Stille Nacht.m4a" and the page to get
    // relateSong(1,1). So song number 1 becomes a four-digit prefix and %20 becomes a space.
    host.send("setsong:1/Stille%20Nacht");
  }

  @Test
  public void aQuietRecordingIsNormalized() throws Exception {
    // The sine is lowered by 10 dB. The log then reports a negative max volume, and the only
    // stored file should peak near -3 dB, within 0.3.
    record(Host.sound(host.app.getCacheDir(), "quiet.m4a", "sine=frequency=300:duration=2", "-af", "volume=-10dB"));
    assertTrue(host.log().contains("Max Volume = -"));
    assertArrayEquals(new String[] {"Recording1.m4a"}, records.list());
    assertEquals(-3.0, maxVolume(new File(records, "Recording1.m4a"), "2"), 0.3);
  }

  @Test
  public void aLoudRecordingIsOnlyRenamed() throws Exception {
    // The sine is raised by 18 dB. The stored file must equal the microphone file byte for byte,
    // so this take was renamed, not re-encoded.
    File loud = Host.sound(host.app.getCacheDir(), "loud.m4a", "sine=frequency=300:duration=2", "-af", "volume=18dB");
    record(loud);
    assertArrayEquals(Files.readAllBytes(loud.toPath()), Files.readAllBytes(new File(records, "Recording1.m4a").toPath()));
  }

  @Test
  public void whenFfmpegFailsTheRecordingIsKeptAsItIs() throws Exception {
    File noise = new File(host.app.getCacheDir(), "noise.m4a");
    // Text instead of audio makes ffmpeg fail with a non-zero return code, which the log shows.
    // The take must still be stored as Recording1.m4a.
    Files.writeString(noise.toPath(), "no sound");
    record(noise);
    assertTrue(host.log().contains("Command execution failed with rc="));
    assertArrayEquals(new String[] {"Recording1.m4a"}, records.list());
  }

  @Test
  public void theMixJoinsTheRecordingAndTheStemsInStereo() throws Exception {
    // The take is written straight into records, skipping record, so mix has a recording to join
    // with the stems.
    Host.sound(records, "Recording1.m4a", "sine=frequency=500:duration=2");
    host.send("mix");
    assertTrue(host.javascript().contains("relateSong(1,1);"));
    File mix = new File(records, "0001 Stille Nacht.m4a");
    assertEquals("audio,2", probe(mix, "stream=codec_type,channels"));
    assertEquals("Ihr Lied wurde gespeichert. Sie finden es bei Ihren Aufnahmen.", host.message());
    // Button -1 is the dialog's positive button. Pressing it sends the page to aufgenommenes.html.
    host.tap(-1);
    assertTrue(host.javascript().contains("window.location='aufgenommenes.html';"));
    // A second mix of the same song gets the next number, 0002, and does not overwrite 0001.
    host.send("mix");
    assertTrue(new File(records, "0002 Stille Nacht.m4a").exists());
  }

  @Test
  public void theCalibrationDelaysTheRecordingOrTheStems() throws Exception {
    // Two seconds of silence, so any sound measured in the mix must come from the stems.
    Host.sound(records, "Recording1.m4a", "anullsrc=r=44100:cl=mono", "-t", "2");
    // With calibration 100 the mix lasts about 2.5 seconds, half a second more than the 2-second
    // take, so one side is shifted.
    host.send("setcalibration:100");
    host.send("mix");
    assertEquals(2.5, Double.parseDouble(probe(new File(records, "0001 Stille Nacht.m4a"), "format=duration")), 0.1);
    // With calibration 0 the mix lasts 2.0 seconds. Its first 0.4 seconds stay under -80 dB, and
    // its peak over 2 seconds is above -20 dB.
    host.send("setcalibration:0");
    host.send("mix");
    File mix = new File(records, "0002 Stille Nacht.m4a");
    assertEquals(2.0, Double.parseDouble(probe(mix, "format=duration")), 0.1);
    assertTrue(maxVolume(mix, "0.4") < -80);
    assertTrue(maxVolume(mix, "2") > -20);
  }

  /**
   * pause ends the take, after which the tests expect Recording1.m4a in records.
   */
  private void record(File sound) throws Exception {
    host.send("record");
    host.mic(sound);
    host.send("pause");
  }

  /** The loudest sample of the sound's first seconds, in dB. */
  private static double maxVolume(File sound, String seconds) {
    // Placed before -i, -t limits how much input is read. The null muxer discards the audio, so
    // only the volumedetect report is produced.
    CommandRunner.execute(new String[] {"-t", seconds, "-i", sound.getPath(), "-af", "volumedetect", "-f", "null", "/dev/null"});
    String output = CommandRunner.lastOutput();
    // The 12 skips the length of "max_volume: ". For example, "max_volume: -3.1 dB" parses to
    // -3.1.
    int start = output.indexOf("max_volume: ") + 12;
    return Double.parseDouble(output.substring(start, output.indexOf(" dB", start)));
  }

  private static String probe(File file, String entries) throws Exception {
    // csv=p=0 prints only the values, separated by commas, without the section name. For example,
    // "stream=codec_type,channels" gives "audio,2". trim drops the trailing newline. ffprobe must
    // be on the PATH.
    Process ffprobe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", entries, "-of", "csv=p=0", file.getPath()).start();
    return new String(ffprobe.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
  }
}
