package com.android.billingclient.api;

import billing.BillingResponse;

/**
 * Stand-in for the Play billing library's listener of the service connection.
 */
public interface BillingClientStateListener {
  void onBillingServiceDisconnected();

  void onBillingSetupFinished(BillingResponse billingResult);
}
