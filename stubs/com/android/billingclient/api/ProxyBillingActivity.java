package com.android.billingclient.api;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import billingutil.BillingLog;

/**
 * Stand-in for the Play billing library's ProxyBillingActivity: starts the store's purchase
 * screen from BUY_INTENT and hands its answer back as the PURCHASES_UPDATED broadcast.
 */
public class ProxyBillingActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (savedInstanceState != null) {
      return;
    }
    PendingIntent buyIntent = getIntent().getParcelableExtra("BUY_INTENT");
    try {
      startIntentSenderForResult(buyIntent.getIntentSender(), 100, new Intent(), 0, 0, 0);
    } catch (IntentSender.SendIntentException e) {
      BillingLog.warnWithException("ProxyBillingActivity", "Could not start the purchase screen.", e);
      onActivityResult(100, RESULT_CANCELED, null);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    Intent update = new Intent("com.android.vending.billing.PURCHASES_UPDATED").setPackage(getPackageName());
    if (data != null) {
      update.putExtras(data);
    }
    sendBroadcast(update);
    finish();
  }
}
