/*
 * Receives purchase updates for the activity. It passes each purchase to handlePurchase, and when
 * the list is empty it disables purchases on the UI thread.
 */
package app.purchase;

import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.ralsaria.weihnachten_a.MainActivity;

import java.util.List;

public final class PurchaseUpdateHandler {
  public final MainActivity activity;

  public PurchaseUpdateHandler(MainActivity activity) {
    this.activity = activity;
  }

  public void onAcknowledgePurchaseResponse() {
    Log.v("weihnacht", "Purchase acknowledged");
  }

  /**
   * The list must not be null, because size() is read first; an empty list counts as not purchased
   * or cancelled.
   */
  public void onPurchasesUpdated(List<Purchase> purchases) {
    Log.e("weihnacht", "Number of purchases: " + purchases.size());
    if (purchases.size() > 0) {
      for (Purchase purchase : purchases) {
        activity.handlePurchase(purchase);
      }
    } else {
      Log.e("weihnacht", "Item is not purchased or was cancelled");
      activity.runOnUiThread(new PurchaseStatusRunnable(activity, 1));
    }
  }
}
