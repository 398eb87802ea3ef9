/*
 * Dialog button handler that asks for the RECORD_AUDIO runtime permission for the activity,
 * whichever button was pressed, using request code 0 to identify the result callback.
 */
package app.purchase;

import android.Manifest;
import android.content.DialogInterface;

import androidx.core.app.ActivityCompat;

import com.ralsaria.weihnachten_a.MainActivity;

public final class AudioPermissionListener implements DialogInterface.OnClickListener {
  public final MainActivity activity;

  public AudioPermissionListener(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.RECORD_AUDIO}, 0);
  }
}
