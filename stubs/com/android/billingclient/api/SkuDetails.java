package com.android.billingclient.api;

/**
 * Stand-in for the Play billing library's old product details: the app never makes one.
 */
public final class SkuDetails {
  /**
   * Private, unlike the library's public SkuDetails(String json).
   */
  private SkuDetails() {
  }
}
