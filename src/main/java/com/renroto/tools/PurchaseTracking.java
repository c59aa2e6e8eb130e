/*
 * Reports successful Google Play purchases to Leanplum, skipping them when tracking is off or the
 * COPPA preference applies. The first attempt prices the sku from native data in USD. Only when
 * that has no entry is a lookup through the supplied ProductDetails list posted to the UI thread,
 * which uses the store's own currency and micros amount.
 */
package com.renroto.tools;

import com.bradaza.tools.BigFatInterface;
import com.bradaza.tools.Misc;
import com.bradaza.tools.Preferences;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.ProductDetails;
import com.leanplum.Leanplum;

import java.util.List;

public class PurchaseTracking {

	public static void logPurchaseSuccessInfo(final Purchase purchase,
											  final List<ProductDetails> details) {
		//if we're not tracking purchase - just return.
		if (!BigFatInterface.willTrackPurchases()) {
			return;
		}
		
		// A true result covers both a finished native-priced report and a COPPA skip, so neither
		// falls through to the ProductDetails path.
		boolean trackPurchase = trackPurchase(purchase);
		if (trackPurchase) {
			return;
		}
		
		final String sku = purchase.getProducts().get(0);
		Runnable runTrackPurchase =  () -> {
			for (ProductDetails sku_details : details) {
				// This is an exact string match; only the first matching entry is tracked, and no
				// match tracks nothing.
				if (sku_details.getProductId().compareTo(sku) == 0) {
					trackPurchase(purchase, sku_details);
					break;
				}
			}
		};
		Misc.ACTIVITY_CONTEXT.runOnUiThread(runTrackPurchase);
	}

	// tracks the purchase with the native price in USD; false when the native side has no entry for the sku
	public static boolean trackPurchase(final Purchase p) {
		if (Preferences.inPreferences(Preferences.PREF_AGEGATE) && Preferences.isCoppaEnabled()) {
			return true;
		}
		
		String[] item = BigFatInterface.nativeGetInAppPurchase(p.getProducts().get(0));
		// item[0] is used as the title and item[1] as a decimal price.
		if (item.length < 2) {
			return false;
		}
		
		// Converts the price to micros and truncates, so "1.5" gives 1500000.
		double priceMicros = Math.floor(Double.parseDouble(item[1]) * 1000000);
		lp_purchase(p, item[0], (long)priceMicros, "USD");
		return true;
	}
	
	public static void trackPurchase(final Purchase p, final ProductDetails details) {
		if (Preferences.inPreferences(Preferences.PREF_AGEGATE) && Preferences.isCoppaEnabled()) {
			return;
		}
		
		String title = details.getTitle();
		String currencyCode = details.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
		// getPrice() is a formatted string with a currency symbol, so use the micros amount
		long priceMicros = details.getOneTimePurchaseOfferDetails().getPriceAmountMicros();
		
		lp_purchase(p, title, priceMicros, currencyCode);
	}
	
	// leanplum purchase tracking
	public static void lp_purchase(final Purchase p, String title, long priceMicros, String currencyCode) {
		// This final gate applies to both trackPurchase overloads.
		if (BigFatInterface.isThirdkind()) {
			return;
		}
		
		String base64Receipt = p.getOriginalJson(); // pass the original json receipt
		String encryptedReceiptSignature = p.getSignature();
		Leanplum.trackGooglePlayPurchase(title, priceMicros, currencyCode, base64Receipt, encryptedReceiptSignature);
	}
	
	
}
