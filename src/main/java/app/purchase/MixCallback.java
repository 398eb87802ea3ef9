/*
 * Turns the return code of a finished FFmpegTask into feedback for the user. Code 0 shows a
 * two-button dialog on the activity: its positive button hands over to a LocationRedirectListener
 * and its negative one to a CloseDialogListener. Any other code only writes the code and
 * CommandRunner.lastOutput() to the log under the mobile-ffmpeg tag.
 */
package app.purchase;

import android.content.DialogInterface;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.ralsaria.weihnachten_a.MainActivity;
import com.ralsaria.weihnachten_a.R;

import ffmpeg.CommandRunner;

import tasks.FFmpegTask;

/**
 * Reports the end of the mix: a dialog that leads to the recordings, or the log of ffmpeg.
 */
public final class MixCallback implements FFmpegTask.Callback {
  public final MainActivity activity;

  /**
   * The activity serves as the dialog's context and is also what the redirect listener receives.
   */
  public MixCallback(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onFinished(int returnCode) {
    if (returnCode == 0) {
      Log.i("mobile-ffmpeg", "Command execution completed successfully.");
      AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
      alertDialog.setTitle(activity.getString(R.string.app_name));
      alertDialog.setMessage("Ihr Lied wurde gespeichert. Sie finden es bei Ihren Aufnahmen.");
      alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Aufnahmen", new LocationRedirectListener(activity));
      alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "OK", new CloseDialogListener());
      alertDialog.show();
    } else {
      Log.i("mobile-ffmpeg", String.format("Command execution failed with rc=%d and the output below.", returnCode));
      Log.i("mobile-ffmpeg", CommandRunner.lastOutput());
    }
  }
}
