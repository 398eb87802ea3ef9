package billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import billingutil.BillingLog;
import receivers.BroadcastManager;

/**
 * Stand-in for the Play billing library's receiver of the purchase screen's answer
 * (PURCHASES_UPDATED): hands the result and the purchases to the listener.
 */
public final class PurchaseUpdateReceiver extends BroadcastReceiver {
  public final BroadcastManager manager;
  public final PurchaseUpdateListener listener;
  public boolean registered;

  public PurchaseUpdateReceiver(BroadcastManager manager, PurchaseUpdateListener listener) {
    this.manager = manager;
    this.listener = listener;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    Bundle extras = intent.getExtras();
    BillingResponse result = BillingResults.of(BillingLog.getResponseCode(extras, "BillingBroadcastManager"), BillingLog.getDebugMessage(extras, "BillingBroadcastManager"));
    listener.onPurchasesUpdated(result, BillingLog.getPurchases(extras, "BillingBroadcastManager"));
  }
}
