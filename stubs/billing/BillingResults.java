package billing;

/**
 * Stand-in for the Play billing library's fixed results.
 */
public final class BillingResults {
  public static final BillingResponse OK = of(0, "");
  public static final BillingResponse ALREADY_CONNECTED = of(0, "Service connection is valid.");
  public static final BillingResponse BILLING_UNAVAILABLE = of(3, "Billing service unavailable on device.");
  public static final BillingResponse CLIENT_CONNECTING = of(5, "Client is already connecting.");
  public static final BillingResponse EMPTY_PURCHASE_TOKEN = of(5, "Invalid purchase token.");
  public static final BillingResponse SERVICE_DISCONNECTED = of(-1, "Service not connected.");
  public static final BillingResponse TIMEOUT = of(-3, "Timeout communicating with service.");
  public static final BillingResponse FEATURE_NOT_SUPPORTED = of(-2, "Feature not supported.");
  public static final BillingResponse SUBSCRIPTIONS_NOT_SUPPORTED = of(-2, "Subscriptions are not supported.");
  public static final BillingResponse EXTRA_PARAMS_NOT_SUPPORTED = of(-2, "Extra params are not supported.");
  public static final BillingResponse MULTI_ITEM_NOT_SUPPORTED = of(-2, "Multi-item purchases are not supported.");
  public static final BillingResponse PRODUCT_DETAILS_NOT_SUPPORTED = of(-2, "Product details are not supported.");
  public static final BillingResponse OFFER_TOKENS_NOT_SUPPORTED = of(-2, "Offer tokens are not supported.");

  private BillingResults() {
  }

  public static BillingResponse of(int responseCode, String debugMessage) {
    BillingResponse result = new BillingResponse();
    result.responseCode = responseCode;
    result.debugMessage = debugMessage;
    return result;
  }
}
