package com.android.vending.billing;

import android.os.Bundle;

import java.util.List;

/**
 * Stand-in for the Play store's billing service interface, as the billing client calls it. Each
 * answer is a Bundle with RESPONSE_CODE and, where there is one, its payload.
 */
public interface BillingService {
  /** 0 when the service supports that API version for that product type, else 3. */
  int isBillingSupported(int apiVersion, String packageName, String type);

  /** DETAILS_LIST: one JSON text per product. */
  Bundle getProductDetails(String packageName, String type, List<String> productIds);

  /** INAPP_PURCHASE_DATA_LIST: one JSON text per purchase held. */
  Bundle getPurchases(String packageName, String type);

  /** BUY_INTENT: the PendingIntent of the purchase screen. */
  Bundle getBuyIntent(int apiVersion, String packageName, String productId, String type, Bundle extras);

  /**
   * Unlike the store's call, takes no API version or extras.
   */
  Bundle acknowledgePurchase(String packageName, String purchaseToken);
}
