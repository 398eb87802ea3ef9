package billing;

import android.os.Bundle;

import com.android.billingclient.api.Purchase;

import java.util.List;
import java.util.concurrent.Callable;

import app.purchase.PurchaseUpdateHandler;
import billingutil.BillingLog;
import billingutil.FixedList;

/**
 * Stand-in for the Play billing library's service calls: mode 1 reads the purchases of a product
 * type, mode 3 acknowledges a purchase. The handler hears of it on the client's callback handler.
 */
public final class BillingTask implements Callable<Void> {
  public final PlayBillingClient client;
  /** The product type (mode 1) or the AcknowledgeParams (mode 3). */
  public final Object request;
  public final PurchaseUpdateHandler callback;
  public final int mode;

  public BillingTask(PlayBillingClient client, Object request, PurchaseUpdateHandler callback, int mode) {
    this.client = client;
    this.request = request;
    this.callback = callback;
    this.mode = mode;
  }

  @Override
  public Void call() throws Exception {
    String packageName = client.context.getPackageName();
    if (mode == 1) {
      Bundle answer = client.service.getPurchases(packageName, (String) request);
      List<Purchase> purchases = BillingLog.getPurchases(answer, "BillingClient");
      client.callbackHandler().post(() -> callback.onPurchasesUpdated(purchases == null ? FixedList.EMPTY : purchases));
    } else {
      Bundle answer = client.service.acknowledgePurchase(packageName, ((AcknowledgeParams) request).purchaseToken);
      int responseCode = BillingLog.getResponseCode(answer, "BillingClient");
      if (responseCode != 0) {
        BillingLog.warn("BillingClient", "Error acknowledging purchase: " + responseCode);
      }
      client.callbackHandler().post(callback::onAcknowledgePurchaseResponse);
    }
    return null;
  }
}
