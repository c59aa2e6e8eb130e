/*
 * Reports completed Google Play purchases to Leanplum unless tracking is off, the stored age
 * enables COPPA limits, or isThirdkind is set. logPurchaseSuccessInfo first tries the price that
 * the native layer returns for the product. Only when that lookup yields fewer than two entries
 * does it fall back, on the UI thread, to the matching billing ProductDetails. Both paths end in
 * lp_purchase.
 */
package com.bradaza.tools;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.leanplum.Leanplum;

import java.util.List;

public class PurchaseTracking {

    public static void logPurchaseSuccessInfo(final Purchase purchase,
            final List<ProductDetails> inAppDetails){
        if(! BigFatInterface.willTrackPurchases()){
            return;
        }
        if(trackPurchase(purchase)){
            return;
        }
        // Only the first product id is tracked; the loop stops at the first exact match and sends
        // nothing when none matches.
        final String productId = purchase.getProducts().get(0);
        Misc.ACTIVITY_CONTEXT.runOnUiThread(
                () -> {
                    for (ProductDetails product : inAppDetails){
                        if (product.getProductId().compareTo(productId) == 0){
                            trackPurchase(purchase, product);
                            break;
                            }
                        }
                    }
                );
    }

    public static boolean trackPurchase(Purchase purchase){
        // Returning true means handled, so the caller skips the fallback and nothing is sent.
        if(Preferences.inPreferences(Preferences.PREF_AGEGATE) && Preferences.isCoppaEnabled()) {
            return true;
        }
        String iap = purchase.getProducts().get(0);
        String[] storeSKU = BigFatInterface.nativeGetInAppPurchase(iap);
        if(storeSKU.length < 2){
            return false;
        }
        // Entry 0 becomes the title and entry 1 a decimal price in floored micros, e.g. "2.5"
        // gives 2500000; the currency is always USD.
        lp_purchase(purchase, storeSKU[0], (long) Math.floor(Double.parseDouble(storeSKU[1]) * 1e6), "USD");
        return true;
    }

    public static void trackPurchase(final Purchase purchase, ProductDetails product){
        if(Preferences.inPreferences(Preferences.PREF_AGEGATE) && Preferences.isCoppaEnabled()) {
            return;
        }
        ProductDetails.OneTimePurchaseOfferDetails offer =
                product.getOneTimePurchaseOfferDetails();
        String title = product.getTitle();
        String priceCurrencyCode = offer.getPriceCurrencyCode();
        lp_purchase(purchase, title, offer.getPriceAmountMicros(), priceCurrencyCode);
    }

    public static void lp_purchase(final Purchase purchase, final String title,
            final long priceAmountMicros, final String priceCurrencyCode){
        if(BigFatInterface.isThirdkind()){
            return;
        }
        Leanplum.trackGooglePlayPurchase(title, priceAmountMicros,
                priceCurrencyCode, purchase.getOriginalJson(), purchase.getSignature());
    }

}
