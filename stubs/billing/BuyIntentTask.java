package billing;

import android.os.Bundle;

import java.util.concurrent.Callable;

/**
 * Stand-in for the Play billing library's buy intent call with extra parameters; the flow's
 * parameters are already in the extras.
 */
public final class BuyIntentTask implements Callable<Bundle> {
  public final PlayBillingClient client;
  public final int apiVersion;
  public final String productId;
  public final String productType;
  public final Bundle extras;

  public BuyIntentTask(PlayBillingClient client, int apiVersion, String productId, String productType, PurchaseFlowParams flowParams, Bundle extras) {
    this.client = client;
    this.apiVersion = apiVersion;
    this.productId = productId;
    this.productType = productType;
    this.extras = extras;
  }

  @Override
  public Bundle call() throws Exception {
    return client.service.getBuyIntent(apiVersion, client.context.getPackageName(), productId, productType, extras);
  }
}
