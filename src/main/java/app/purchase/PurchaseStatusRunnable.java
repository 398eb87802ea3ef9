/*
 * Runnable that tells the activity's web page whether purchases are allowed. Mode 0 calls
 * purchOK(), and any other value calls purchNotOK(). PurchaseUpdateHandler posts it with mode 1
 * through runOnUiThread.
 */
package app.purchase;

import android.util.Log;

import com.ralsaria.weihnachten_a.MainActivity;

public final class PurchaseStatusRunnable implements Runnable {
  public final MainActivity activity;
  public final int          mode;

  public PurchaseStatusRunnable(MainActivity activity, int mode) {
    this.mode = mode;
    this.activity = activity;
  }

  @Override
  public void run() {
    if (mode == 0) {
      Log.e("weihnacht", "Enabling all purchases!");
      activity.runJavascript("purchOK();");
    } else {
      Log.e("weihnacht", "Disabling all purchases!");
      activity.runJavascript("purchNotOK();");
    }
  }
}
