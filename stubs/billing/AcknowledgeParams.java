package billing;

/**
 * Stand-in for the Play billing library's parameters of an acknowledgement.
 */
public final class AcknowledgeParams {
  public String purchaseToken;
}
