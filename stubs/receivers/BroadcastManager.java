package receivers;

import android.content.Context;

import billing.PurchaseUpdateListener;
import billing.PurchaseUpdateReceiver;
import billingutil.BillingLog;

/**
 * Stand-in for the Play billing library's broadcast manager: owns the purchase update receiver,
 * which the app registers, and unregisters it.
 */
public final class BroadcastManager {
  public final Context context;
  public final PurchaseUpdateReceiver receiver;

  public BroadcastManager(Context context, PurchaseUpdateListener listener) {
    this.context = context;
    this.receiver = new PurchaseUpdateReceiver(this, listener);
  }

  public void unregister() {
    if (receiver.registered) {
      context.unregisterReceiver(receiver);
      receiver.registered = false;
    } else {
      BillingLog.verbose("BillingBroadcastManager", "Receiver is not registered.");
    }
  }
}
