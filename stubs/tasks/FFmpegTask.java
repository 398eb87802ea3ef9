package tasks;

import android.os.AsyncTask;

import ffmpeg.CommandRunner;

/**
 * Stand-in for the Android ffmpeg library's asynchronous task: runs ffmpeg with its arguments in
 * the background and hands the return code to the callback on the main thread.
 */
@SuppressWarnings("deprecation")
public class FFmpegTask extends AsyncTask<String, Void, Integer> {

  public interface Callback {
    void onFinished(int returnCode);
  }

  private final Callback callback;

  public FFmpegTask(Callback callback) {
    this.callback = callback;
  }

  @Override
  protected Integer doInBackground(String... arguments) {
    return CommandRunner.execute(arguments);
  }

  @Override
  protected void onPostExecute(Integer returnCode) {
    callback.onFinished(returnCode);
  }
}
