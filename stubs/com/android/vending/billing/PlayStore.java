package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the Play store's billing service, the Binder the billing client binds to. It sells
 * the products of one app, holds the purchases made through its purchase screen, and that screen
 * answers unpaid (USER_CANCELED) unless grant() was called for the product: only a test does.
 */
public class PlayStore extends Binder implements BillingService {
  private final Context context;
  private final int apiVersion;
  private final Set<String> granted = new HashSet<>();
  private final Map<String, JSONObject> purchases = new LinkedHashMap<>();

  /** Sells the products of the context's package, up to that billing API version. */
  public PlayStore(Context context, int apiVersion) {
    this.context = context;
    this.apiVersion = apiVersion;
  }

  /** Lets the purchase screen sell the product: for tests only. */
  public synchronized void grant(String productId) {
    granted.add(productId);
  }

  /** The purchase screen's answer to the intent of a BUY_INTENT. */
  public synchronized Intent purchaseScreen(Intent request) {
    String productId = request.getStringExtra("productId");
    if (!granted.contains(productId)) {
      return new Intent().putExtras(answer(1, null, null));
    }
    try {
      JSONObject purchase = new JSONObject()
          .put("packageName", context.getPackageName())
          .put("productId", productId)
          .put("purchaseToken", UUID.randomUUID().toString())
          .put("purchaseTime", System.currentTimeMillis())
          .put("purchaseState", 0)
          .put("acknowledged", false);
      purchases.put(purchase.getString("purchaseToken"), purchase);
      return new Intent().putExtras(answer(0, "INAPP_PURCHASE_DATA_LIST", texts(List.of(purchase))));
    } catch (JSONException e) {
      return new Intent().putExtras(answer(6, null, null));
    }
  }

  @Override
  public int isBillingSupported(int apiVersion, String packageName, String type) {
    return apiVersion <= this.apiVersion && sells(packageName) ? 0 : 3;
  }

  @Override
  public Bundle getProductDetails(String packageName, String type, List<String> productIds) {
    if (!sells(packageName)) {
      return answer(5, null, null);
    }
    ArrayList<String> details = new ArrayList<>();
    try {
      // Makes details for every requested id, even unknown ones, and without price, title or
      // description, whereas the store lists only the products it sells, with those fields.
      for (String productId : productIds) {
        JSONObject product = new JSONObject()
            .put("productId", productId)
            .put("type", type)
            .put("packageName", packageName)
            .put("skuDetailsToken", "details-" + productId);
        details.add(product.toString());
      }
    } catch (JSONException e) {
      return answer(6, null, null);
    }
    return answer(0, "DETAILS_LIST", details);
  }

  @Override
  public synchronized Bundle getPurchases(String packageName, String type) {
    // Returns every purchase held, whatever the type asked for, and without the
    // INAPP_DATA_SIGNATURE_LIST the store sends beside the purchase data.
    return answer(sells(packageName) ? 0 : 5, "INAPP_PURCHASE_DATA_LIST", texts(purchases.values()));
  }

  @Override
  public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String productId, String type, Bundle extras) {
    if (apiVersion > this.apiVersion || !sells(packageName)) {
      return answer(5, null, null);
    }
    for (JSONObject purchase : purchases.values()) {
      if (productId.equals(purchase.optString("productId"))) {
        return answer(7, null, null);
      }
    }
    Intent screen = new Intent("com.android.vending.billing.PURCHASE")
        .putExtra("productId", productId)
        .putExtra("type", type);
    Bundle answer = answer(0, null, null);
    answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
    return answer;
  }

  @Override
  public synchronized Bundle acknowledgePurchase(String packageName, String purchaseToken) {
    JSONObject purchase = purchases.get(purchaseToken);
    if (purchase == null || !sells(packageName)) {
      return answer(8, null, null);
    }
    try {
      purchase.put("acknowledged", true);
    } catch (JSONException e) {
      return answer(6, null, null);
    }
    return answer(0, null, null);
  }

  private boolean sells(String packageName) {
    return context.getPackageName().equals(packageName);
  }

  private static ArrayList<String> texts(Iterable<JSONObject> objects) {
    ArrayList<String> texts = new ArrayList<>();
    for (JSONObject object : objects) {
      texts.add(object.toString());
    }
    return texts;
  }

  private static Bundle answer(int responseCode, String key, ArrayList<String> payload) {
    Bundle answer = new Bundle();
    answer.putInt("RESPONSE_CODE", responseCode);
    if (key != null) {
      answer.putStringArrayList(key, payload);
    }
    return answer;
  }
}
