package billing;

import android.os.Bundle;

import java.util.concurrent.Callable;

/**
 * Stand-in for the Play billing library's buy intent call of API version 3, without extras.
 */
public final class LegacyBuyIntentTask implements Callable<Bundle> {
  public final PlayBillingClient client;
  public final String productId;
  public final String productType;

  /** The last argument is the app's, always 0; the call does not use it. */
  public LegacyBuyIntentTask(PlayBillingClient client, String productId, String productType, int unused) {
    this.client = client;
    this.productId = productId;
    this.productType = productType;
  }

  @Override
  public Bundle call() throws Exception {
    return client.service.getBuyIntent(3, client.context.getPackageName(), productId, productType, null);
  }
}
