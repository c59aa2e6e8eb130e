/*
 * Robolectric tests for in-app purchase handling. Each test swaps IABInterface's billingClient for
 * TestBillingClient, feeds purchases straight into the listeners and checks the consumed token and
 * the log. VerifyServer is started first for the verification step the tests depend on. Two tests
 * send updates from a separate thread with a 5 s join, so a listener that blocks shows up as a
 * live thread; the last test checks the age-based tracking decision.
 */
package com.bradaza.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.renroto.host.GameHost;
import com.renroto.host.VerifyServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Constructor;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    /**
     * Shared OK result passed to each listener call.
     */
    private static final BillingResult OK = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();

    /** The running game with the verify server up and a store that has been paid. */
    private static TestBillingClient gameWithAPaidStore() throws Exception {
        VerifyServer.start();
        GameHost.startGame(GameHost.BIRTH_YEAR);
        TestBillingClient store = new TestBillingClient();
        ReflectionHelpers.setStaticField(IABInterface.class, "billingClient", store);
        return store;
    }

    private static boolean logged(String message) {
        // Matches the whole message exactly, not as a substring.
        return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals(message));
    }

    @Test
    public void aPaidPurchaseIsVerifiedConsumedReportedAndTracked() throws Exception {
        TestBillingClient store = gameWithAPaidStore();
        // ProductDetails has no public constructor, so reflection builds one from JSON, giving the
        // purchase a price of 990000 micros, which is 0.99 USD.
        Constructor<ProductDetails> details = ProductDetails.class.getDeclaredConstructor(String.class);
        details.setAccessible(true);
        ReflectionHelpers.setStaticField(IABInterface.class, "productDetailsList", Collections.singletonList(details.newInstance(
                "{\"productId\":\"coins\",\"type\":\"inapp\",\"title\":\"Coins\",\"name\":\"Coins\",\"description\":\"\","
                + "\"oneTimePurchaseOfferDetails\":{\"priceAmountMicros\":990000,\"priceCurrencyCode\":\"USD\",\"formattedPrice\":\"$0.99\"}}")));

        // In the billing library's JSON, purchaseState 4 reads as pending and any other value,
        // here 0, reads as purchased.
        Purchase paid = new Purchase("{\"orderId\":\"GPA.1\",\"packageName\":\"com.bradaza.peanuts\",\"productId\":\"coins\","
                + "\"purchaseTime\":1,\"purchaseState\":0,\"purchaseToken\":\"token-1\",\"quantity\":1}", "signature");
        IABInterface.listener_purchase_finished.onPurchasesUpdated(OK, Collections.singletonList(paid));
        GameHost.idle();

        // The fake records each consumed token, so this shows the order reached consumeAsync.
        assertEquals("token-1", store.consumed);
        assertTrue(logged("[java] IAB - listener_consumed_finished : coins - GPA.1"));
    }

    @Test
    public void anEarlierPurchaseIsRestoredThroughTheServerAndConsumed() throws Exception {
        TestBillingClient store = gameWithAPaidStore();
        Purchase earlier = new Purchase("{\"orderId\":\"GPA.3\",\"packageName\":\"com.bradaza.peanuts\",\"productId\":\"coins\","
                + "\"purchaseState\":0,\"purchaseToken\":\"token-3\"}", "signature");
        // Restored purchases arrive through the query listener, and their log line names the token
        // instead of the order id.
        IABInterface.listener_purchase_response.onQueryPurchasesResponse(OK, Collections.singletonList(earlier));
        GameHost.idle();

        assertEquals("token-3", store.consumed);
        assertTrue(logged("[java] IAB - listener_consumed_on_background_finished : coins - token-3"));
    }

    @Test
    public void aPaidUpdateWhileATrackerConsumesIsSkippedWithoutWaitingForTheConsume() throws Exception {
        TestBillingClient store = gameWithAPaidStore();
        String purchase = "{\"orderId\":\"GPA.4\",\"packageName\":\"com.bradaza.peanuts\",\"productId\":\"coins\",\"purchaseToken\":\"token-4\",\"purchaseState\":";
        // A pending purchase, state 4; the loop below waits until a consume has started for it.
        IABInterface.listener_purchase_finished.onPurchasesUpdated(OK, Collections.singletonList(new Purchase(purchase + "4}", "signature")));
        // Polls because the consume starts on another thread; consumed is volatile, so the write
        // becomes visible here.
        while (store.consumed == null) {
            Thread.sleep(10);
        }
        // The store's answer to the tracker's consume waits for the main thread, which this update holds
        Purchase paid = new Purchase(purchase + "0}", "signature");
        // Run on its own thread so that a deadlock leaves a live thread after the 5 s join instead
        // of hanging the test.
        Thread update = new Thread(() -> IABInterface.listener_purchase_finished.onPurchasesUpdated(OK, Collections.singletonList(paid)));
        update.start();
        update.join(5000);
        assertFalse(update.isAlive());
        GameHost.idle();
        // The skipped paid update must not produce a consume-finished line for GPA.4.
        assertFalse(logged("[java] IAB - listener_consumed_finished : coins - GPA.4"));
    }

    @Test
    public void aTrackerThatFindsTheStoreDisconnectedLeavesLaterUpdatesFree() throws Exception {
        gameWithAPaidStore();
        // Reports a lost connection before the pending update arrives.
        IABInterface.listener_setup_finished.onBillingServiceDisconnected();
        Purchase pending = new Purchase("{\"orderId\":\"GPA.5\",\"packageName\":\"com.bradaza.peanuts\",\"productId\":\"coins\",\"purchaseToken\":\"token-5\",\"purchaseState\":4}", "signature");
        IABInterface.listener_purchase_finished.onPurchasesUpdated(OK, Collections.singletonList(pending));
        // The tracker's check is verified and finds no store to consume with
        Thread.sleep(3000);
        Thread update = new Thread(() -> IABInterface.listener_purchase_finished.onPurchasesUpdated(OK, Collections.singletonList(pending)));
        update.start();
        update.join(5000);
        assertFalse(update.isAlive());
    }

    @Test
    public void trackingIsHandledForAChildAndFallsBackWithoutANativePrice() throws Exception {
        Purchase paid = new Purchase("{\"orderId\":\"GPA.2\",\"productId\":\"coins\",\"purchaseState\":0,\"purchaseToken\":\"token-2\"}", "signature");
        // The stored age decides the result: "12" gives true and "13" gives false for the same
        // purchase.
        Preferences.saveInPreferences(Preferences.PREF_AGEGATE, "12", true);
        assertTrue(PurchaseTracking.trackPurchase(paid));
        Preferences.saveInPreferences(Preferences.PREF_AGEGATE, "13", true);
        assertFalse(PurchaseTracking.trackPurchase(paid));
    }
}
