package billing;

import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * Stand-in for the Play billing library's PurchasesUpdatedListener.
 */
public interface PurchaseUpdateListener {
  void onPurchasesUpdated(BillingResponse billingResult, List<Purchase> purchases);
}
