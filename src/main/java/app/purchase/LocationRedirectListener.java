/*
 * On a dialog button click, it injects JavaScript that sends the activity's page to
 * aufgenommenes.html, then dismisses the dialog.
 */
package app.purchase;

import android.content.DialogInterface;

import com.ralsaria.weihnachten_a.MainActivity;

public final class LocationRedirectListener implements DialogInterface.OnClickListener {
  public final MainActivity activity;

  public LocationRedirectListener(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    activity.runJavascript("window.location='aufgenommenes.html';");
    dialog.dismiss();
  }
}
