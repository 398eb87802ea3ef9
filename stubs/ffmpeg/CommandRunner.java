package ffmpeg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the Android ffmpeg library's command runner: runs Debian's ffmpeg, without input,
 * and keeps its return code and output.
 */
public final class CommandRunner {
  public static volatile int lastReturnCode;
  private static volatile String lastOutput = "";

  private CommandRunner() {
  }

  /** Splits the command on spaces, as the library did. */
  public static int execute(String command) {
    return execute(command.split(" "));
  }

  public static synchronized int execute(String[] arguments) {
    List<String> command = new ArrayList<>();
    command.add("ffmpeg");
    command.addAll(Arrays.asList(arguments));
    try {
      Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
      process.getOutputStream().close();
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      try (InputStream in = process.getInputStream()) {
        in.transferTo(output);
      }
      lastReturnCode = process.waitFor();
      lastOutput = output.toString();
    } catch (IOException e) {
      lastReturnCode = 1;
      lastOutput = e.toString();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      lastReturnCode = 255;
      lastOutput = e.toString();
    }
    return lastReturnCode;
  }

  /** ffmpeg's output (standard error and standard output) of the last command. */
  public static String lastOutput() {
    return lastOutput;
  }
}
