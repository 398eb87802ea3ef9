package billing;

import app.purchase.PurchaseUpdateHandler;
import billingutil.FixedList;

/**
 * Stand-in for the Play billing library's timeout answers: mode 3 for an acknowledgement, any
 * other mode for a purchases query, which then finds none.
 */
public final class TimeoutTask implements Runnable {
  public final PurchaseUpdateHandler callback;
  public final int mode;

  public TimeoutTask(PurchaseUpdateHandler callback, int mode) {
    this.callback = callback;
    this.mode = mode;
  }

  @Override
  public void run() {
    if (mode == 3) {
      callback.onAcknowledgePurchaseResponse();
    } else {
      callback.onPurchasesUpdated(FixedList.EMPTY);
    }
  }
}
