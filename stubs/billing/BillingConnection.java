package billing;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.vending.billing.BillingService;

import billingutil.BillingLog;

/**
 * Stand-in for the Play billing library's service connection: takes the Play store's service,
 * learns which API versions it supports and tells the listener.
 */
public final class BillingConnection implements ServiceConnection {
  public final Object lock = new Object();
  public final PlayBillingClient client;
  public BillingClientStateListener listener;
  public boolean disconnected;

  public BillingConnection(PlayBillingClient client, BillingClientStateListener listener) {
    this.client = client;
    this.listener = listener;
  }

  /** Runs on the main thread, where the listener is told. */
  @Override
  public void onServiceConnected(ComponentName name, IBinder binder) {
    BillingLog.verbose("BillingClient", "Billing service connected.");
    BillingService service = (BillingService) binder;
    String packageName = client.context.getPackageName();
    int version = 17;
    while (version >= 3 && service.isBillingSupported(version, packageName, "inapp") != 0) {
      version--;
    }
    client.subscriptionsSupported = service.isBillingSupported(3, packageName, "subs") == 0;
    client.extraParamsSupported = version >= 6;
    client.apiVersion9Supported = version >= 9;
    client.ackSupported = version >= 9;
    client.multiItemSupported = version >= 9;
    client.offerTokensSupported = version >= 12;
    client.packageNameSupported = version >= 15;
    client.productDetailsSupported = version >= 17;
    BillingResponse result = BillingResults.OK;
    if (version < 3) {
      result = BillingResults.BILLING_UNAVAILABLE;
      client.connectionState = 0;
    } else {
      client.service = service;
      client.connectionState = 2;
    }
    BillingClientStateListener listener;
    synchronized (lock) {
      listener = disconnected ? null : this.listener;
    }
    if (listener != null) {
      listener.onBillingSetupFinished(result);
    }
  }

  @Override
  public void onServiceDisconnected(ComponentName name) {
    BillingLog.warn("BillingClient", "Billing service disconnected.");
    client.service = null;
    client.connectionState = 0;
    synchronized (lock) {
      if (listener != null) {
        listener.onBillingServiceDisconnected();
      }
    }
  }
}
