package com.android.billingclient.api;

/**
 * Stand-in for the Play billing library's BillingClient: only the response code the app reads.
 */
public final class BillingClient {
  private BillingClient() {
  }

  public interface BillingResponseCode {
    int OK = 0;
  }
}
