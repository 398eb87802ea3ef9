/*
 * Tells the page whether the product can be sold. On an OK response with at least one product, it
 * stores that product on the activity as purchaseListener and posts a PurchaseStatusRunnable with
 * 0. Otherwise it logs the code and debug message and posts one with 1.
 */
package billing;

import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.ralsaria.weihnachten_a.MainActivity;

import java.util.List;

import app.purchase.BillingSetupListener;
import app.purchase.PurchaseStatusRunnable;

/**
 * Takes the details of the activity's product and tells the page whether it can be bought.
 */
public final class ProductDetailsCallback {
  public final BillingSetupListener listener;

  public ProductDetailsCallback(BillingSetupListener listener) {
    this.listener = listener;
  }

  public void onProductDetailsResponse(BillingResponse billingResult, List<ProductInfo> details) {
    MainActivity activity = listener.activity;
    // An OK code that comes with an empty list still takes the failure branch.
    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && !details.isEmpty()) {
      // Only the first product is kept; any further entries are ignored.
      activity.purchaseListener = details.get(0);
      activity.runOnUiThread(new PurchaseStatusRunnable(activity, 0));
    } else {
      Log.e("weihnacht", "*** No product details: " + billingResult.getResponseCode() + " " + billingResult.debugMessage);
      activity.runOnUiThread(new PurchaseStatusRunnable(activity, 1));
    }
  }
}
