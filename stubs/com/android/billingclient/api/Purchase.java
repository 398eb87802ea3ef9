package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Play billing library's Purchase: the purchase JSON the store sent.
 */
public final class Purchase {
  /** The purchase's JSON text. */
  public final String a;
  /** The parsed purchase. */
  public final JSONObject c;

  /**
   * Takes no signature, unlike the library's Purchase(json, signature).
   */
  public Purchase(String json) throws JSONException {
    this.a = json;
    this.c = new JSONObject(json);
  }
}
