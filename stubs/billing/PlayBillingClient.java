package billing;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.vending.billing.BillingService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import billingutil.BillingLog;
import billingutil.FixedList;
import receivers.BroadcastManager;

/**
 * Stand-in for the Play billing library's client: the state and the calls that the app's own
 * connection, purchase and acknowledge code uses. The Play store's service does the work.
 */
public final class PlayBillingClient {
  /** 0 disconnected, 1 connecting, 2 connected, 3 closed. */
  public volatile int connectionState = 0;
  public final Context context;
  public final PurchaseUpdateListener listener;
  public final BroadcastManager broadcastManager;
  public final String libraryVersion = "6.0.1";
  public BillingConnection serviceConnection;
  public volatile BillingService service;
  public ExecutorService executor;

  public final boolean pendingPurchasesEnabled;
  public boolean alternativeBillingEnabled;
  public volatile boolean subscriptionsSupported;
  public volatile boolean extraParamsSupported;
  public volatile boolean apiVersion9Supported;
  public volatile boolean ackSupported;
  public volatile boolean multiItemSupported;
  public volatile boolean offerTokensSupported;
  public volatile boolean packageNameSupported;
  public volatile boolean productDetailsSupported;

  private final Handler handler = new Handler(Looper.getMainLooper());

  public PlayBillingClient(boolean pendingPurchases, Context context, PurchaseUpdateListener listener) {
    this.pendingPurchasesEnabled = pendingPurchases;
    this.context = context.getApplicationContext();
    this.listener = listener;
    this.broadcastManager = new BroadcastManager(this.context, listener);
  }

  public boolean isReady() {
    return connectionState == 2 && service != null && serviceConnection != null;
  }

  public Handler callbackHandler() {
    return handler;
  }

  /**
   * Runs the task on the client's threads. When it has not ended shortly before the timeout it is
   * cancelled and onTimeout runs on the handler. Null when the task could not be started.
   */
  public <T> Future<T> executeAsync(Callable<T> task, long timeout, Runnable onTimeout, Handler handler) {
    try {
      if (executor == null) {
        executor = Executors.newFixedThreadPool(BillingLog.processorCount);
      }
      Future<T> future = executor.submit(task);
      handler.postDelayed(() -> {
        if (!future.isDone()) {
          future.cancel(true);
          BillingLog.warn("BillingClient", "Async task is taking too long, cancel it!");
          if (onTimeout != null) {
            onTimeout.run();
          }
        }
      }, timeout * 95 / 100);
      return future;
    } catch (Exception e) {
      BillingLog.warnWithException("BillingClient", "Async task throws exception!", e);
      return null;
    }
  }

  public BillingResponse connectionTimeoutResult() {
    return connectionState == 0 || connectionState == 3 ? BillingResults.SERVICE_DISCONNECTED : BillingResults.TIMEOUT;
  }

  public void deliverResult(BillingResponse result) {
    listener.onPurchasesUpdated(result, null);
  }

  public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsCallback callback) {
    // Unlike the library's client, productDetailsSupported is not checked here, so
    // FEATURE_NOT_SUPPORTED never comes back.
    if (!isReady()) {
      callback.onProductDetailsResponse(BillingResults.SERVICE_DISCONNECTED, FixedList.EMPTY);
      return;
    }
    Future<Void> future = executeAsync(() -> {
      ArrayList<String> productIds = new ArrayList<>();
      for (QueryProductDetailsParams.Product product : params.productList) {
        productIds.add(product.productId);
      }
      Bundle answer = service.getProductDetails(context.getPackageName(), params.productList.get(0).productType, productIds);
      BillingResponse result = BillingResults.of(BillingLog.getResponseCode(answer, "BillingClient"), BillingLog.getDebugMessage(answer, "BillingClient"));
      List<ProductInfo> details = new ArrayList<>();
      ArrayList<String> texts = answer == null ? null : answer.getStringArrayList("DETAILS_LIST");
      if (result.responseCode == 0 && texts != null) {
        for (String text : texts) {
          details.add(new ProductInfo(text));
        }
      }
      handler.post(() -> callback.onProductDetailsResponse(result, details));
      return null;
    }, 30000L, () -> callback.onProductDetailsResponse(BillingResults.TIMEOUT, FixedList.EMPTY), handler);
    if (future == null) {
      callback.onProductDetailsResponse(connectionTimeoutResult(), FixedList.EMPTY);
    }
  }
}
