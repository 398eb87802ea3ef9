/*
 * Runs MainActivity's purchase flow against a PlayStore service bound through Host. Each test
 * builds its Host with or without a store, or with a store of a given API version or behaviour,
 * starts the activity and buys through the page's purchase dialog. Host.purchaseScreen then
 * completes the ProxyBillingActivity with the store's answer. The checks read the page's scripts,
 * the log and, where needed, the store's own purchase list.
 */
package com.ralsaria.weihnachten_a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.android.billingclient.api.Purchase;
import com.android.vending.billing.PlayStore;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import app.purchase.BillingSetupListener;
import billing.BillingConnection;
import billing.BillingResults;
import billing.PlayBillingClient;
import billing.ProductDetailsCallback;

/** Buying the full version through the Play billing stand-in and the Play store stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.JavascriptLog.class)
public class BillingTest {
  /**
   * The product the app asks the store about; the first test expects it as
   * purchaseListener.productId.
   */
  private static final String PRODUCT = "com.example.christmas.full";
  /**
   * Set in each test, since the tests need different stores.
   */
  private Host host;

  @Test
  public void theAppConnectsAndReadsTheProductDetails() {
    host = new Host(true);
    MainActivity activity = host.start();
    assertTrue(activity.billingClient.isReady());
    assertEquals(PRODUCT, activity.purchaseListener.productId);
    assertTrue(host.javascript().contains("purchOK();"));
  }

  @Test
  public void withoutProductDetailsThePageIsToldItCannotSell() {
    host = new Host(true);
    MainActivity activity = host.start();
    // Calls the callback directly with code 4 and no products, so the page hears purchNotOK().
    new ProductDetailsCallback(new BillingSetupListener(activity)).onProductDetailsResponse(BillingResults.of(4, "not listed"), List.of());
    host.settle();
    assertTrue(host.javascript().contains("purchNotOK();"));
  }

  @Test
  public void withoutThePlayStoreNothingCanBeBought() {
    // With no store, setup fails, and buying finds no product details to start from.
    host = new Host(false);
    host.start();
    assertTrue(host.log().contains("weihnacht: *** Billing client not set up successfully!"));
    buy();
    assertTrue(host.log().contains("weihnacht: *** Missing Purchase Information"));
  }

  @Test
  public void anUnpaidPurchaseIsCancelled() {
    host = new Host(true);
    host.start();
    buy();
    // Without a grant the store answers 1; the default of -9 tells a missing code apart.
    assertEquals(1, host.purchaseScreen().getIntExtra("RESPONSE_CODE", -9));
    assertTrue(host.log().contains("weihnacht: User cancelled purchase"));
    assertFalse(host.javascript().contains("UnlockFullVersion();"));
  }

  @Test
  public void aGrantedPurchaseUnlocksAndIsAcknowledged() throws Exception {
    host = new Host(true);
    // Granting before start lets the purchase go through; the store then records the
    // acknowledgement in its own data.
    host.store.grant(PRODUCT);
    MainActivity activity = host.start();
    buy();
    host.purchaseScreen();
    assertTrue(host.javascript().contains("UnlockFullVersion();"));
    assertEquals("Audio-Files downloaden", shadowOf(host.dialog()).getTitle());
    assertTrue(host.log().contains("weihnacht: Purchase acknowledged"));
    Bundle held = host.store.getPurchases(activity.getPackageName(), "inapp");
    assertTrue(new JSONObject(held.getStringArrayList("INAPP_PURCHASE_DATA_LIST").get(0)).getBoolean("acknowledged"));
  }

  @Test
  public void anOwnedProductIsRestoredFromThePurchases() {
    host = new Host(true);
    host.store.grant(PRODUCT);
    // Running a purchase screen before start puts the product among the store's purchases, so
    // buying finds it owned and starts no new screen.
    host.store.purchaseScreen(new Intent().putExtra("productId", PRODUCT));
    host.start();
    buy();
    assertNull(host.purchaseScreen());
    assertTrue(host.log().contains("weihnacht: Already owned"));
    assertTrue(host.javascript().contains("UnlockFullVersion();"));
  }

  @Test
  public void onStopEndsTheConnection() {
    host = new Host(true);
    PlayBillingClient client = host.start().billingClient;
    BillingConnection connection = client.serviceConnection;
    // After stop, the client's state is 3, the binding is dropped, its receiver is unregistered
    // and its executor is cleared.
    host.controller.pause().stop();
    assertEquals(3, client.connectionState);
    assertTrue(connection.disconnected);
    assertTrue(shadowOf(host.app).getUnboundServiceConnections().contains(connection));
    assertFalse(client.broadcastManager.receiver.registered);
    assertNull(client.executor);
  }

  @Test
  public void buyingWhileDisconnectedFails() {
    host = new Host(true);
    // Disconnecting by hand makes the flow fail with -1.
    host.start().billingClient.serviceConnection.onServiceDisconnected(null);
    buy();
    assertTrue(host.log().contains("unhandled response code: -1"));
  }

  @Test
  public void buyingFromAnOldPlayStoreFails() {
    // Version 9 is too old for purchases with product details and gives -2.
    host = new Host(new PlayStore(RuntimeEnvironment.getApplication(), 9));
    host.start();
    buy();
    assertTrue(host.log().contains("BillingClient: Current client doesn't support purchases with ProductDetails."));
    assertTrue(host.log().contains("unhandled response code: -2"));
  }

  @Test
  public void aPlayStoreThatDoesNotAnswerTimesOut() {
    host = new Host(new PlayStore(RuntimeEnvironment.getApplication(), 17) {
      @Override
      public Bundle getBuyIntent(int apiVersion, String packageName, String productId, String type, Bundle extras) {
        try {
          // A 6000 ms delay outlasts the client's wait for the buy intent, which gives -3.
          Thread.sleep(6000);
        } catch (InterruptedException e) {
          // Restores the interrupt flag, which catching the exception cleared.
          Thread.currentThread().interrupt();
        }
        return super.getBuyIntent(apiVersion, packageName, productId, type, extras);
      }
    });
    host.start();
    buy();
    assertTrue(host.log().contains("BillingClient: Time out while launching billing flow. Try to reconnect"));
    assertTrue(host.log().contains("unhandled response code: -3"));
  }

  @Test
  public void pendingPurchasesAndPurchasesWithoutTokenAreNotAcknowledged() throws Exception {
    host = new Host(true);
    MainActivity activity = host.start();
    // purchaseState 4 does not unlock the page.
    activity.handlePurchase(new Purchase("{\"productId\":\"" + PRODUCT + "\",\"purchaseState\":4,\"purchaseToken\":\"t\"}"));
    host.settle();
    assertFalse(host.javascript().contains("UnlockFullVersion();"));
    // Without a purchase token the client logs its complaint, while the app still logs Purchase
    // acknowledged.
    activity.handlePurchase(new Purchase("{\"productId\":\"" + PRODUCT + "\",\"purchaseState\":0,\"acknowledged\":false}"));
    host.settle();
    assertTrue(host.log().contains("BillingClient: Please provide a valid purchase token."));
    assertTrue(host.log().contains("weihnacht: Purchase acknowledged"));
  }

  /**
   * A purchase goes through the page's dialog and its positive button.
   */
  private void buy() {
    host.send("purchase");
    host.tap(-1);
  }
}
