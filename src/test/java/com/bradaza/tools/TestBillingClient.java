/*
 * Test double for BillingClient that PurchaseTest injects into IABInterface by reflection. Only
 * consumeAsync does any work: it stores the token in a volatile field that test threads poll, then
 * posts an OK answer to the main looper, so the listener runs only when that looper is idled or
 * free. The connection always reports ready and connected; every other call returns null or does
 * nothing, so the listeners passed to them are never called.
 */
package com.bradaza.tools;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.*;

/** A store that has taken the payment: consumes record the token and answer OK on the main thread. */
class TestBillingClient extends BillingClient {
    /**
     * Null until the first consume, then the latest token; volatile because tests read it from
     * another thread in a polling loop.
     */
    volatile String consumed;

    @Override public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        String token = params.getPurchaseToken();
        // Set before the answer is posted, so a poller sees the token even while the main thread
        // is blocked and the answer has not yet run.
        consumed = token;
        new Handler(Looper.getMainLooper()).post(() -> listener.onConsumeResponse(BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build(), token));
    }

    /**
     * Connection checks always pass; the fake never disconnects on its own.
     */
    @Override public int getConnectionState() { return ConnectionState.CONNECTED; }
    @Override public boolean isReady() { return true; }
    @Override public BillingResult isFeatureSupported(String feature) { return null; }
    @Override public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) { return null; }
    @Override public BillingResult showAlternativeBillingOnlyInformationDialog(Activity activity, AlternativeBillingOnlyInformationDialogListener listener) { return null; }
    @Override public BillingResult showExternalOfferInformationDialog(Activity activity, ExternalOfferInformationDialogListener listener) { return null; }
    @Override public BillingResult showInAppMessages(Activity activity, InAppMessageParams params, InAppMessageResponseListener listener) { return null; }
    @Override public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) { }
    @Override public void createAlternativeBillingOnlyReportingDetailsAsync(AlternativeBillingOnlyReportingDetailsListener listener) { }
    @Override public void createExternalOfferReportingDetailsAsync(ExternalOfferReportingDetailsListener listener) { }
    @Override public void endConnection() { }
    @Override public void getBillingConfigAsync(GetBillingConfigParams params, BillingConfigResponseListener listener) { }
    @Override public void isAlternativeBillingOnlyAvailableAsync(AlternativeBillingOnlyAvailabilityListener listener) { }
    @Override public void isExternalOfferAvailableAsync(ExternalOfferAvailabilityListener listener) { }
    @Override public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) { }
    @Override public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener listener) { }
    @Override public void queryPurchaseHistoryAsync(String type, PurchaseHistoryResponseListener listener) { }
    @Override public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) { }
    @Override public void queryPurchasesAsync(String type, PurchasesResponseListener listener) { }
    @Override public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) { }
    /**
     * startConnection never calls its listener, so no setup callback comes from this fake.
     */
    @Override public void startConnection(BillingClientStateListener listener) { }
}
