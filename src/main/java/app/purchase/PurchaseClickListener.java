/*
 * Starts a purchase of the product held by the activity when a dialog button is clicked. The
 * handler reads the activity's purchaseListener, productType and billingClient, and wraps the
 * product, plus the last offer token for subscriptions, into PurchaseFlowParams. It validates
 * those params, then checks the client's capability flags in a fixed order. If every check passes,
 * it fills a Bundle, submits a BuyIntentTask or LegacyBuyIntentTask to the client and waits on the
 * Future; a zero response code launches ProxyBillingActivity with the returned BUY_INTENT.
 * Unsupported features, error codes, timeouts and exceptions each pass a BillingResponse to
 * deliverResult instead.
 */
package app.purchase;

import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.ProxyBillingActivity;
import com.android.billingclient.api.SkuDetails;
import com.ralsaria.weihnachten_a.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import billing.BillingResponse;
import billing.BillingResults;
import billing.BuyIntentTask;
import billing.LegacyBuyIntentTask;
import billing.PlayBillingClient;
import billing.ProductInfo;
import billing.PurchaseFlowParams;

import billingutil.BillingLog;
import billingutil.FixedList;
import billingutil.FixedListIterator;

/**
 * Keeps only the activity reference; each click reads the activity's current purchaseListener,
 * productType and billingClient, so it uses whatever product and connection the activity holds at
 * that moment.
 */
public final class PurchaseClickListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;

    public PurchaseClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The dialog is closed before any billing work, so it is gone whether the flow launches,
        // reports an error or throws.
        dialog.dismiss();
        MainActivity activity = this.activity;
        int defaultIndex = MainActivity.DEFAULT_INDEX;
        Objects.requireNonNull(activity);
        Log.e("weihnacht", "Trying to purchase full version");
        // purchaseListener holds the product to sell, including its offerDetails list; without it
        // no request is built and the click only logs.
        if (activity.purchaseListener == null) {
            Log.e("weihnacht", "*** Missing Purchase Information");
        } else {
            String offerToken = null;
            // Only subscriptions carry an offer token, and the last entry of offerDetails wins.
            // With offers [a, b, c] the token of c is used; an empty or null list leaves the token
            // null, and so does any non-subs type.
            if (activity.productType.equals("subs")) {
                List<ProductInfo.OfferDetails> offers = activity.purchaseListener.offerDetails;
                if (offers != null && offers.size() > 0) {
                    offerToken = offers.get(offers.size() - 1).offerToken;
                } else {
                    offerToken = null;
                }
            }
            PurchaseFlowParams.ProductParams productParams;
            // The token is set on the builder only when present, so a one-time product builds
            // params with no offerToken.
            if (offerToken != null) {
                PurchaseFlowParams.ProductParams.Builder builder = new PurchaseFlowParams.ProductParams.Builder();
                builder.setProduct(activity.purchaseListener);
                builder.offerToken = offerToken;
                productParams = builder.build();
            } else {
                PurchaseFlowParams.ProductParams.Builder builder = new PurchaseFlowParams.ProductParams.Builder();
                builder.setProduct(activity.purchaseListener);
                productParams = builder.build();
            }
            // The single params object goes through a null check into a list, giving the same
            // shape as a multi-product request; this list always holds exactly one element.
            Object[] array = new Object[]{productParams};
            ArrayList paramsCopy = new ArrayList(1);
            for (int i = 0; i < 1; i++) {
                Object param = array[i];
                Objects.requireNonNull(param);
                paramsCopy.add(param);
            }
            List<PurchaseFlowParams.ProductParams> unmodifiableList = Collections.unmodifiableList(paramsCopy);
            ArrayList paramsList = new ArrayList(unmodifiableList);
            // Always true here because the list has one element; the else branch at the end covers
            // an empty list.
            boolean hasParams = !paramsList.isEmpty();
            if (hasParams) {
                PurchaseFlowParams.ProductParams firstParams = (PurchaseFlowParams.ProductParams) paramsList.get(0);
                // First rule: every entry must be non-null and share the first entry's
                // productType, except that play_pass_subs entries may differ. With one entry, only
                // the null check can fire.
                for (int index = 0; index < paramsList.size(); index++) {
                    PurchaseFlowParams.ProductParams current = (PurchaseFlowParams.ProductParams) paramsList.get(index);
                    if (current != null) {
                        if (index != 0 && !current.product.productType.equals(firstParams.product.productType) && !current.product.productType.equals("play_pass_subs")) {
                            throw new IllegalArgumentException("All products should have same ProductType.");
                        }
                    } else {
                        throw new IllegalArgumentException("ProductDetailsParams cannot be null.");
                    }
                }
                // Second rule: all products share the first product's package name, unless either
                // side is play_pass_subs.
                String packageName = firstParams.product.getPackageName();
                Iterator<PurchaseFlowParams.ProductParams> iterator = paramsList.iterator();
                while (iterator.hasNext()) {
                    PurchaseFlowParams.ProductParams current = iterator.next();
                    if (!firstParams.product.productType.equals("play_pass_subs") && !current.product.productType.equals("play_pass_subs") && !packageName.equals(current.product.getPackageName())) {
                        throw new IllegalArgumentException("All products must have the same package name.");
                    }
                }
                PurchaseFlowParams flowParams = new PurchaseFlowParams();
                // hasPackageName later counts as an extra parameter, so a product with a non-empty
                // package name needs extraParamsSupported on the client.
                flowParams.hasPackageName = hasParams && !((PurchaseFlowParams.ProductParams) paramsList.get(0)).product.getPackageName().isEmpty();
                // Account id, profile id, old purchase token and proration mode are all left
                // empty, so no replacement or account data reaches the bundle.
                flowParams.accountId = null;
                flowParams.profileId = null;
                boolean hasOldPurchase = !TextUtils.isEmpty(null) || !TextUtils.isEmpty(null);
                if (!TextUtils.isEmpty(null) && hasOldPurchase) {
                    throw new IllegalArgumentException("Please provide Old SKU purchase information(token/id) or original external transaction id, not both.");
                }
                PurchaseFlowParams.UpdateParams updateParams = new PurchaseFlowParams.UpdateParams();
                updateParams.oldPurchaseToken = null;
                updateParams.prorationMode = 0;
                flowParams.updateParams = updateParams;
                // skuDetailsList stays empty, so skuDetails below is null and the
                // ProductInfo-based branches are the ones taken.
                flowParams.skuDetailsList = new ArrayList();
                flowParams.offerPersonalized = false;
                flowParams.productParamsList = FixedList.copyOf(paramsList);
                Log.e("weihnacht", "Launching billing flow");
                PlayBillingClient billingClient = activity.billingClient;
                BillingResponse result;
                // A client that is not ready ends the attempt immediately with
                // SERVICE_DISCONNECTED handed to deliverResult.
                if (!billingClient.isReady()) {
                    result = BillingResults.SERVICE_DISCONNECTED;
                    billingClient.deliverResult(result);
                } else {
                    ArrayList skuDetailsList = new ArrayList();
                    skuDetailsList.addAll(flowParams.skuDetailsList);
                    FixedList productParamsList = flowParams.productParamsList;
                    Iterator skuIterator = skuDetailsList.iterator();
                    SkuDetails skuDetails = skuIterator.hasNext() ? (SkuDetails) skuIterator.next() : null;
                    // selected is the first product params; its productId and productType drive
                    // the request, and the other entries would only become additional SKUs.
                    FixedListIterator productIterator = (FixedListIterator) productParamsList.listIterator(0);
                    PurchaseFlowParams.ProductParams selected = productIterator.hasNext() ? (PurchaseFlowParams.ProductParams) productIterator.next() : null;
                    if (skuDetails != null) {
                        throw null;
                    } else {
                        String productId = selected.product.productId;
                        String productType = selected.product.productType;
                        // Checks run in this order: subscription support for subs products,
                        // extra-param support when any extra field is set, multi-item support,
                        // then ProductDetails support. The first that fails delivers its own
                        // result and stops the attempt.
                        if (!productType.equals("subs") || billingClient.subscriptionsSupported) {
                            // Example: a product with a package name makes this true even with no
                            // account, profile or proration, so a client without
                            // extraParamsSupported yields EXTRA_PARAMS_NOT_SUPPORTED.
                            boolean hasExtraParams = flowParams.accountId != null || flowParams.profileId != null || flowParams.updateParams.prorationMode != 0 || flowParams.hasPackageName || flowParams.offerPersonalized;
                            if (!hasExtraParams || billingClient.extraParamsSupported) {
                                if (skuDetailsList.size() > 1 && !billingClient.multiItemSupported) {
                                    BillingLog.warn("BillingClient", "Current client doesn't support multi-item purchases.");
                                    result = BillingResults.MULTI_ITEM_NOT_SUPPORTED;
                                    billingClient.deliverResult(result);
                                } else if (productParamsList.isEmpty() || billingClient.productDetailsSupported) {
                                    Future future = null;
                                    result = null;
                                    // Clients with extra-param support get a full Bundle sent
                                    // through BuyIntentTask; others fall back to
                                    // LegacyBuyIntentTask, which takes only the id and type.
                                    if (billingClient.extraParamsSupported) {
                                        boolean apiVersion9Supported = billingClient.apiVersion9Supported;
                                        boolean pendingPurchasesEnabled = billingClient.pendingPurchasesEnabled;
                                        boolean alternativeBillingEnabled = billingClient.alternativeBillingEnabled;
                                        String libraryVersion = billingClient.libraryVersion;
                                        String accountId = flowParams.accountId;
                                        String profileId = flowParams.profileId;
                                        int processorCount = BillingLog.processorCount;
                                        Bundle bundle = new Bundle();
                                        // Each optional key is added only when its value is set,
                                        // so an unset field leaves the key absent rather than
                                        // storing an empty value.
                                        bundle.putString("playBillingLibraryVersion", libraryVersion);
                                        int prorationMode = flowParams.updateParams.prorationMode;
                                        if (prorationMode != 0) {
                                            bundle.putInt("prorationMode", prorationMode);
                                        }
                                        if (!TextUtils.isEmpty(accountId)) {
                                            bundle.putString("accountId", accountId);
                                        }
                                        if (!TextUtils.isEmpty(profileId)) {
                                            bundle.putString("obfuscatedProfileId", profileId);
                                        }
                                        if (flowParams.offerPersonalized) {
                                            bundle.putBoolean("isOfferPersonalizedByDeveloper", true);
                                        }
                                        if (!TextUtils.isEmpty(null)) {
                                            bundle.putStringArrayList("skusToReplace", new ArrayList<>(Arrays.asList(new String[]{null})));
                                        }
                                        if (!TextUtils.isEmpty(flowParams.updateParams.oldPurchaseToken)) {
                                            bundle.putString("oldSkuPurchaseToken", flowParams.updateParams.oldPurchaseToken);
                                        }
                                        if (!TextUtils.isEmpty(null)) {
                                            bundle.putString("oldSkuPurchaseId", null);
                                        }
                                        if (!TextUtils.isEmpty(null)) {
                                            bundle.putString("originalExternalTransactionId", null);
                                        }
                                        if (!TextUtils.isEmpty(null)) {
                                            bundle.putString("paymentsPurchaseParams", null);
                                        }
                                        // Pending purchases are flagged only when the client both
                                        // supports the newer API and has them enabled.
                                        if (apiVersion9Supported && pendingPurchasesEnabled) {
                                            bundle.putBoolean("enablePendingPurchases", true);
                                        }
                                        if (alternativeBillingEnabled) {
                                            bundle.putBoolean("enableAlternativeBilling", true);
                                        }
                                        if (!skuDetailsList.isEmpty()) {
                                            ArrayList<String> skuDetailsTokens = new ArrayList<>();
                                            new ArrayList<>();
                                            new ArrayList<>();
                                            new ArrayList<>();
                                            new ArrayList<>();
                                            Iterator skuDetailsIterator = skuDetailsList.iterator();
                                            if (skuDetailsIterator.hasNext()) {
                                                Objects.requireNonNull((SkuDetails) skuDetailsIterator.next());
                                                throw null;
                                            }
                                            if (!skuDetailsTokens.isEmpty()) {
                                                bundle.putStringArrayList("skuDetailsTokens", skuDetailsTokens);
                                            }
                                            if (skuDetailsList.size() > 1) {
                                                ArrayList<String> additionalSkus = new ArrayList<>(skuDetailsList.size() - 1);
                                                ArrayList<String> additionalSkuTypes = new ArrayList<>(skuDetailsList.size() - 1);
                                                if (1 < skuDetailsList.size()) {
                                                    Objects.requireNonNull((SkuDetails) skuDetailsList.get(1));
                                                    throw null;
                                                }
                                                bundle.putStringArrayList("additionalSkus", additionalSkus);
                                                bundle.putStringArrayList("additionalSkuTypes", additionalSkuTypes);
                                            }
                                        } else {
                                            // In the product path, every product adds its offer
                                            // token, even a null one, and adds its details token
                                            // when non-empty. Products after the first become
                                            // additionalSkus with their types. With the single
                                            // product here, additionalSkus stays empty and is not
                                            // put.
                                            ArrayList<String> additionalSkus = new ArrayList<>(productParamsList.size() - 1);
                                            ArrayList<String> additionalSkuTypes = new ArrayList<>(productParamsList.size() - 1);
                                            ArrayList<String> detailsTokens = new ArrayList<>();
                                            ArrayList<String> offerTokens = new ArrayList<>();
                                            for (int i = 0; i < productParamsList.size(); i++) {
                                                PurchaseFlowParams.ProductParams params = (PurchaseFlowParams.ProductParams) productParamsList.get(i);
                                                ProductInfo product = params.product;
                                                if (!product.detailsToken.isEmpty()) {
                                                    detailsTokens.add(product.detailsToken);
                                                }
                                                offerTokens.add(params.offerToken);
                                                if (i > 0) {
                                                    additionalSkus.add(((PurchaseFlowParams.ProductParams) productParamsList.get(i)).product.productId);
                                                    additionalSkuTypes.add(((PurchaseFlowParams.ProductParams) productParamsList.get(i)).product.productType);
                                                }
                                            }
                                            // This key is always written on the product path, so
                                            // the offer-token capability check below always
                                            // applies to it.
                                            bundle.putStringArrayList("SKU_OFFER_ID_TOKEN_LIST", offerTokens);
                                            if (!detailsTokens.isEmpty()) {
                                                bundle.putStringArrayList("skuDetailsTokens", detailsTokens);
                                            }
                                            if (!additionalSkus.isEmpty()) {
                                                bundle.putStringArrayList("additionalSkus", additionalSkus);
                                                bundle.putStringArrayList("additionalSkuTypes", additionalSkuTypes);
                                            }
                                        }
                                        // Because SKU_OFFER_ID_TOKEN_LIST is present on the
                                        // product path, a client without offerTokensSupported ends
                                        // the attempt with OFFER_TOKENS_NOT_SUPPORTED.
                                        if (!bundle.containsKey("SKU_OFFER_ID_TOKEN_LIST") || billingClient.offerTokensSupported) {
                                            if (skuDetails != null) {
                                                throw null;
                                            }
                                            boolean hasSkuPackageName = false;
                                            // skuPackageName is sent only when the selected
                                            // product has one, and this flag also feeds the
                                            // version choice passed to BuyIntentTask.
                                            if (!TextUtils.isEmpty(selected.product.getPackageName())) {
                                                hasSkuPackageName = true;
                                                bundle.putString("skuPackageName", selected.product.getPackageName());
                                            }
                                            if (!TextUtils.isEmpty(null)) {
                                                bundle.putString("accountName", null);
                                            }
                                            // If the activity was started with a PROXY_PACKAGE
                                            // extra, that package name and its versionName are
                                            // forwarded. A package the PackageManager cannot find
                                            // stores the text "package not found" instead of
                                            // failing the attempt.
                                            Intent intent = activity.getIntent();
                                            if (intent == null) {
                                                BillingLog.warn("BillingClient", "Activity's intent is null.");
                                            } else if (!TextUtils.isEmpty(intent.getStringExtra("PROXY_PACKAGE"))) {
                                                String stringExtra = intent.getStringExtra("PROXY_PACKAGE");
                                                bundle.putString("proxyPackage", stringExtra);
                                                try {
                                                    bundle.putString("proxyPackageVersion", billingClient.context.getPackageManager().getPackageInfo(stringExtra, 0).versionName);
                                                } catch (PackageManager.NameNotFoundException unused) {
                                                    bundle.putString("proxyPackageVersion", "package not found");
                                                }
                                            }
                                            // The first task argument is 17 when ProductDetails is
                                            // supported and products exist. Otherwise it is 15
                                            // when package names are supported and skuPackageName
                                            // was set, else 9 or 6 by apiVersion9Supported.
                                            // Reaching this line already requires ProductDetails
                                            // support and a non-empty list, so 17 is passed. The
                                            // task runs with 5000 ms and the client's callback
                                            // handler.
                                            future = billingClient.executeAsync(new BuyIntentTask(billingClient, (!billingClient.productDetailsSupported || productParamsList.isEmpty()) ? (!billingClient.packageNameSupported || !hasSkuPackageName) ? billingClient.apiVersion9Supported ? 9 : 6 : 15 : 17, productId, productType, flowParams, bundle), 5000L, null, billingClient.callbackHandler());
                                        } else {
                                            result = BillingResults.OFFER_TOKENS_NOT_SUPPORTED;
                                            billingClient.deliverResult(result);
                                        }
                                    } else {
                                        // The legacy task gets no bundle, so account, proxy and
                                        // token data are not sent on this path.
                                        future = billingClient.executeAsync(new LegacyBuyIntentTask(billingClient, productId, productType, 0), 5000L, null, billingClient.callbackHandler());
                                    }
                                    if (future != null) {
                                        try {
                                            // onClick waits up to 5000 ms for the task's Bundle,
                                            // so the click handler does not return until the
                                            // request answers, fails or times out.
                                            Bundle response = (Bundle) future.get(5000L, TimeUnit.MILLISECONDS);
                                            // Code and message are read through BillingLog
                                            // helpers, so a non-zero code is delivered together
                                            // with the debug message from the response.
                                            int responseCode = BillingLog.getResponseCode(response, "BillingClient");
                                            String debugMessage = BillingLog.getDebugMessage(response, "BillingClient");
                                            if (responseCode != 0) {
                                                BillingLog.warn("BillingClient", "Unable to buy item, Error response code: " + responseCode);
                                                result = new BillingResponse();
                                                result.responseCode = responseCode;
                                                result.debugMessage = debugMessage;
                                                billingClient.deliverResult(result);
                                            } else {
                                                // A zero code means the response carries a
                                                // BUY_INTENT PendingIntent, which is forwarded to
                                                // ProxyBillingActivity started from the host
                                                // activity.
                                                Intent buyIntent = new Intent(activity, ProxyBillingActivity.class);
                                                buyIntent.putExtra("BUY_INTENT", (PendingIntent) response.getParcelable("BUY_INTENT"));
                                                activity.startActivity(buyIntent);
                                                // Success is only recorded as OK; unlike the failure
                                                // branches, it is not passed to deliverResult here.
                                                result = BillingResults.OK;
                                            }
                                        } catch (TimeoutException | CancellationException e) {
                                            BillingLog.warnWithException("BillingClient", "Time out while launching billing flow. Try to reconnect", e);
                                            result = BillingResults.TIMEOUT;
                                            billingClient.deliverResult(result);
                                        } catch (Exception e) {
                                            BillingLog.warnWithException("BillingClient", "Exception while launching billing flow. Try to reconnect", e);
                                            result = BillingResults.SERVICE_DISCONNECTED;
                                            billingClient.deliverResult(result);
                                        }
                                    }
                                } else {
                                    BillingLog.warn("BillingClient", "Current client doesn't support purchases with ProductDetails.");
                                    result = BillingResults.PRODUCT_DETAILS_NOT_SUPPORTED;
                                    billingClient.deliverResult(result);
                                }
                            } else {
                                BillingLog.warn("BillingClient", "Current client doesn't support extra params for buy intent.");
                                result = BillingResults.EXTRA_PARAMS_NOT_SUPPORTED;
                                billingClient.deliverResult(result);
                            }
                        } else {
                            BillingLog.warn("BillingClient", "Current client doesn't support subscriptions.");
                            result = BillingResults.SUBSCRIPTIONS_NOT_SUPPORTED;
                            billingClient.deliverResult(result);
                        }
                    }
                }
                // This check runs after every branch above; a result code of 7 from any of them
                // makes the activity query its purchases again.
                if (result.responseCode == 7) {
                    activity.queryPurchases();
                }
            } else {
                throw new IllegalArgumentException("Details of the products must be provided.");
            }
        }
    }
}
