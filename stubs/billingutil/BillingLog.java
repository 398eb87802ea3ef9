package billingutil;

import android.os.Bundle;
import android.util.Log;

import com.android.billingclient.api.Purchase;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Play billing library's helper: logging, and reading the service's answers.
 */
public final class BillingLog {
  public static final int processorCount = Runtime.getRuntime().availableProcessors();

  private BillingLog() {
  }

  public static void verbose(String tag, String message) {
    Log.v(tag, message);
  }

  public static void warn(String tag, String message) {
    Log.w(tag, message);
  }

  public static void warnWithException(String tag, String message, Throwable throwable) {
    Log.w(tag, message, throwable);
  }

  /** RESPONSE_CODE of the answer; 6 (error) when there is none. */
  public static int getResponseCode(Bundle answer, String tag) {
    if (answer == null || !(answer.get("RESPONSE_CODE") instanceof Integer)) {
      warn(tag, "No response code in the answer.");
      return 6;
    }
    return answer.getInt("RESPONSE_CODE");
  }

  public static String getDebugMessage(Bundle answer, String tag) {
    return answer == null ? "" : answer.getString("DEBUG_MESSAGE", "");
  }

  /** The purchases in INAPP_PURCHASE_DATA_LIST, skipping unreadable ones; null when there is none. */
  public static List<Purchase> getPurchases(Bundle answer, String tag) {
    ArrayList<String> texts = answer == null ? null : answer.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
    if (texts == null) {
      return null;
    }
    List<Purchase> purchases = new ArrayList<>();
    for (String text : texts) {
      try {
        purchases.add(new Purchase(text));
      } catch (JSONException e) {
        warnWithException(tag, "Got an exception trying to decode the purchase.", e);
      }
    }
    return purchases;
  }
}
