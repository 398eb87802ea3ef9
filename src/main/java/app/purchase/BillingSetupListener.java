/*
 * Reacts to the end of the billing client's setup. On success it queries details for the single
 * product described by the activity's productId and productType fields, and passes this listener
 * to a ProductDetailsCallback that receives the asynchronous answer. Any other response code only
 * logs an error, so no product query is made.
 */
package app.purchase;

import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsParams.Product;
import com.ralsaria.weihnachten_a.MainActivity;

import java.util.List;

import billing.BillingResponse;
import billing.ProductDetailsCallback;

public final class BillingSetupListener implements BillingClientStateListener {
  public final MainActivity activity;

  public BillingSetupListener(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onBillingServiceDisconnected() {
  }

  @Override
  public void onBillingSetupFinished(BillingResponse billingResult) {
    if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
      Log.e("weihnacht", "Billing client is set up.");
      Product.Builder product = Product.newBuilder().setProductId(activity.productId).setProductType(activity.productType);
      QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams
          .newBuilder()
          .setProductList(List.of(
              product.build()
          )).build();
      // The query runs asynchronously, so its answer arrives only through the
      // ProductDetailsCallback.
      activity.billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsCallback(this));
    } else {
      Log.e("weihnacht", "*** Billing client not set up successfully!");
    }
  }
}
