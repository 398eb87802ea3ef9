/*
 * Holds a MainActivity reference in a class that implements AcknowledgeCallback.
 */
package app.purchase;

import com.ralsaria.weihnachten_a.MainActivity;

import callback.AcknowledgeCallback;

public final class ActivityRef implements AcknowledgeCallback {
  public final MainActivity activity;

  public ActivityRef(MainActivity activity) {
    this.activity = activity;
  }
}
