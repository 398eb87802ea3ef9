package billing;

/**
 * Stand-in for the Play billing library's BillingResult: a response code and its debug message.
 */
public final class BillingResponse {
  /**
   * Public fields and no getDebugMessage(), unlike the library's BillingResult.
   */
  public int responseCode;
  public String debugMessage = "";

  public int getResponseCode() {
    return responseCode;
  }
}
