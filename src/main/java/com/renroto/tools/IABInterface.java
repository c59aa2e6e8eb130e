/*
 * Connects the BillingClient from the Play billing library to native game code. It connects to the
 * billing service, queries product details, launches purchases, checks each purchased item with a
 * remote HTTPS service and consumes it, then reports the result to native code on the GL thread.
 * init() builds every listener and the client; startSetup() connects, and product queries and
 * restore checks run only once isInAppInterfaceReady() is true. A new purchase goes from
 * listener_purchase_finished to checkPurchaseOnline, then to listener_server_check_finished,
 * consume and listener_consumed_finished; restores take the *_on_background_finished listeners
 * instead. Purchases that cannot be entitled yet go to PendingPurchase, which rechecks each one
 * every ten seconds under a shared semaphore.
 */
package com.renroto.tools;

import android.util.Log;

import com.bradaza.tools.FirebaseLayer;
import com.bradaza.tools.Misc;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.renroto.peanuts.GameApplication;
import com.renroto.peanuts.MainActivity;
import com.renroto.pxltools.asyncPostHttps;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

import org.json.JSONException;
import org.json.JSONObject;

public class IABInterface 
{
	private static BillingClient billingClient;

	private static String iap_prefix = "";
	public static boolean inapp_interface_ready = false;
	/**
	 * Set by retreivedProductsDetails to an array copy of productsIdsList.
	 */
	public static String[] inapp_product_ids;

	/**
	 * The latest successful product-details result. purchase() looks up SKUs here, so a purchase
	 * can start only after a details query has succeeded.
	 */
	private static List<ProductDetails> productDetailsList;
	public static PurchasesUpdatedListener listener_purchase_finished;
	public static PurchasesResponseListener listener_purchase_response;
	public static BillingClientStateListener listener_setup_finished;
	public static ProductDetailsResponseListener listener_product_details_response;
	public static ConsumeResponseListener listener_consumed_on_background_finished;
	public static ConsumeResponseListener listener_consumed_finished;

	public static CheckPurchaseOnlineListener listener_server_check_on_background_finished;
	public static CheckPurchaseOnlineListener listener_server_check_finished;

	/**
	 * Purchases already handed to consumeAsync, kept so the consume listeners can map a token back
	 * to its Purchase. Nothing in this class removes entries.
	 */
	private static final List<Purchase> purchases = new ArrayList<>();

	public static void init(){
		// Makes init a no-op while a client exists. onBillingServiceDisconnected nulls the client,
		// so the next startSetup rebuilds everything.
		if(billingClient != null){
			FirebaseLayer.crashlyticsLog("[IABInterface] already initialized, return");
			return;
		}

		iap_prefix = Misc.bundleId + ".ia.";

		listener_purchase_response = (billingResult, list) -> {
			if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK){
				FirebaseLayer.crashlyticsLog("[PurchaseResponse] bad response code: " + billingResult.getResponseCode());
				return;
			}
			for (Purchase purchase : list) {
				if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
					checkPurchaseOnline(purchase, listener_server_check_on_background_finished);
					// Because of the break, each query checks only the first PURCHASED item; the
					// others come back on a later checkPreviouslyBoughtProducts call.
					break;
				}
			}
		};

		listener_product_details_response = (billingResult, list) -> {
			Log.d("", "[java] IAB - ON QUERY INVENTORY FINISHED");
			if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK){
				Log.e("", "[java] IAB - ON QUERY INVENTORY FINISHED : ERROR");
				return;
			}
			Log.d("", "[java] IAB - ON QUERY INVENTORY FINISHED : SUCCESS");
			// On error, productDetailsList keeps its previous value and native code is not called.
			productDetailsList = list;

			String[] stringProductDetails = new String[productDetailsList.size()];
			int i = 0;
			for(ProductDetails product : productDetailsList){
				// Each product is sent to native code as its toString() text, in the order the
				// library returned the products.
				stringProductDetails[i] = product.toString();
				i++;
			}
			getProductDetailsCallback(stringProductDetails);
		};

		listener_consumed_on_background_finished = new ConsumeResponseListener() {
			public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
				// Finds the token in purchases, which consumeOnBackground filled before it called
				// consumeAsync.
				Purchase purchase = getPurchase(purchaseToken);
				String purchaseSku = purchase.getProducts().get(0);
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					Log.d("", "[java] IAB - listener_consumed_on_background_finished : " + purchaseSku + " - " + purchaseToken);
					consumeSingleCallback(purchaseSku, purchase.getOrderId());
				} else {
				 	Log.e("", "[java] IAB - listener_consumed_on_background_finished ERROR " + purchaseSku + " - " + purchaseToken);
					consumePurchaseFailedCallback();
				}
			}
		};

		listener_consumed_finished = (billingResult, purchaseToken) -> {
			Purchase purchase = getPurchase(purchaseToken);
			// Throws NullPointerException if the token is not in purchases. consume() adds it
			// before calling consumeAsync.
			String purchaseSku = Objects.requireNonNull(purchase).getProducts().get(0);
			String orderId = purchase.getOrderId();

			if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
				Log.d("", "[java] IAB - listener_consumed_finished : " + purchaseSku + " - " + orderId);
				// New purchases reach native code here, while restored ones go through
				// consumeSingleCallback, so the two arrive through different native entry points.
				consumePurchaseSuccessCallback(purchaseSku, orderId);
			} else {
				Log.e("", "[java] IAB - listener_consumed_finished ERROR " + purchaseSku + " - " + orderId);
				consumePurchaseFailedCallback();
			}
		};

		listener_server_check_on_background_finished = (purchase, success, hasCreditBeingGranted) -> {
			if (success) {
				consumeOnBackground(purchase);
			} else {
				 // The purchase stays unconsumed, so the billing service returns it again on a
				 // later queryPurchasesAsync.
				 Log.e("", "[java] IAB - ON QUERY PURCHASES FINISHED : ERROR");
			}
		};

		listener_server_check_finished = (purchase, success, hasCreditBeingGranted) -> {
			if(success){
				consume(purchase);
				// Tracking starts right away and does not wait for the consume result.
				PurchaseTracking.logPurchaseSuccessInfo(purchase, productDetailsList);
			} else {
				consumePurchaseFailedCallback();
			}
		};

		listener_purchase_finished = (billingResult, purchases) -> {
			// Holds PendingPurchase's semaphore so timer tasks cannot change pendingPurchases or
			// the entitled flags while this runs.
			PendingPurchase.lock();

			Log.d("", "IAP - PURCHASE FINISHED");
			if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
				for(Purchase purchase : purchases) {
					if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED){
						// A PURCHASED token that is not in purchases and not marked entitled goes
						// to verification. One already in purchases, or any non-PURCHASED item,
						// goes to PendingPurchase for retries. An unknown token that is already
						// marked entitled is skipped.
						if(getPurchase(purchase.getPurchaseToken()) == null){
							if(!PendingPurchase.purchaseIsBeingEntitled(purchase.getPurchaseToken())){
								Log.d("", " IAP [Java] - purchased : " + purchase.getProducts());
								// This changes only an existing PendingPurchase entry, so for a
								// token never added there it has no effect.
								PendingPurchase.setPurchaseAsBeingEntitled(purchase.getPurchaseToken());
								checkPurchaseOnline(purchase, listener_server_check_finished);
							}
						} else {
							PendingPurchase.add(purchase);
						}
					} else {
						PendingPurchase.add(purchase);
					}
				}
			} else {
				Log.e("", "IAP [Java] - error purchasing");
				// A non-OK result, or OK with a null list, reaches native code as a failed
				// purchase.
				consumePurchaseFailedCallback();
			}

			PendingPurchase.unlock();
		};

		listener_setup_finished = new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
					FirebaseLayer.crashlyticsLog("[java] IAB Problem setting up In-app Billing : " + billingResult.getDebugMessage());
				} else {
					FirebaseLayer.crashlyticsLog("[java] IAB : IABInterface is ready");
					inapp_interface_ready = true;
				}
			}
			@Override
			public void onBillingServiceDisconnected() {
				FirebaseLayer.crashlyticsLog("Billing client disconnected");
				// Nulling the client makes the next startSetup run init() again and reconnect.
				billingClient = null;
				inapp_interface_ready = false;
			}
		};

		// Initialize billing client
		billingClient = BillingClient.newBuilder(GameApplication.APP_CONTEXT)
				.setListener(listener_purchase_finished)
				.enablePendingPurchases(PendingPurchasesParams.newBuilder()
						.enableOneTimeProducts()
						.build())
				.build();
	}

	/**
	 * Linear search by exact token match. Returns null for a token that consume or
	 * consumeOnBackground never recorded.
	 */
	private static Purchase getPurchase(String purchaseToken){
		for(Purchase purchase : purchases){
			if(purchase.getPurchaseToken().compareTo(purchaseToken) == 0){
				return purchase;
			}
		}
		return null;
	}

	public static void startSetup()
	{
		FirebaseLayer.crashlyticsLog("start setup called, is ready? " + isInAppInterfaceReady());
		// Does nothing while connected. The ready flag is set later, in onBillingSetupFinished,
		// not by this call.
		if (!isInAppInterfaceReady())
		{
			if(billingClient == null) {
				init();
			}
			billingClient.startConnection(listener_setup_finished);
		}
	}

	/**
	 * Filled through clearProductIds and addProductId before retreivedProductsDetails builds its
	 * query.
	 */
	static ArrayList<String> productsIdsList = new ArrayList<>();

	public static void clearProductIds(){
		productsIdsList.clear();
	}

	public static void addProductId(String id){
		productsIdsList.add(id);
	}

	public static boolean retreivedProductsDetails(final String[] inapp_product_ids)
	{
		Log.d("", "[java] IAB [retreivedProductsDetails]");

		// Returns false without querying when not connected. True only means the query was
		// scheduled; results arrive through listener_product_details_response.
		if (billingClient == null || !isInAppInterfaceReady())
			return false;

		Log.d("", "[java] IAB [retreivedProductsDetails]");
			
		// Start async retrieving inventory
		String[] toProductsIds = new String[productsIdsList.size()];
		IABInterface.inapp_product_ids = productsIdsList.toArray(toProductsIds);

		List<QueryProductDetailsParams.Product> productList = new ArrayList<>(productsIdsList.size());
		for(String productID : inapp_product_ids){
			QueryProductDetailsParams.Product.Builder product = QueryProductDetailsParams.Product.newBuilder();
			product.setProductId(productID).setProductType(BillingClient.ProductType.INAPP);
			productList.add(product.build());
		}

		Misc.ACTIVITY_CONTEXT.runOnUiThread(() -> {
			// Checks the client again on the UI thread, since a disconnect can null it after this
			// task was scheduled.
			if (billingClient == null) {
				FirebaseLayer.crashlyticsLog("Couldn't retrieve product details. BillingClient was null");
				return;
			}

			QueryProductDetailsParams.Builder query = QueryProductDetailsParams.newBuilder();
			query.setProductList(productList);

			billingClient.queryProductDetailsAsync(query.build(), listener_product_details_response);
		});
		
		return true;
	}

	public static void checkPreviouslyBoughtProducts() {
		Log.d("", "[Java] IAB - check pending purchases");

		// Before setup finishes, this does nothing and nothing is reported back.
		if (isInAppInterfaceReady()) {
			Misc.ACTIVITY_CONTEXT.runOnUiThread(() -> {
				if (billingClient == null) {
					FirebaseLayer.crashlyticsLog("Couldn't check previously bought products. BillingClient was null");
					return;
				}

				QueryPurchasesParams.Builder params = QueryPurchasesParams.newBuilder();
				params.setProductType(BillingClient.ProductType.INAPP);
				
				billingClient.queryPurchasesAsync(params.build(), listener_purchase_response);
			});
		}
	}

	// consume immediately after background check
	private static void consumeOnBackground(Purchase purchase){
		Log.d("", "[java] IAB - consume single purchase");
		// Added before the null check so the consume listener can find the token; the entry stays
		// even if no consume is attempted.
		purchases.add(purchase);

		if (billingClient == null) {
			FirebaseLayer.crashlyticsLog("Couldn't consume purchase on background. BillingClient was null");
			consumePurchaseFailedCallback();
			return;
		}

		ConsumeParams consume = ConsumeParams.newBuilder()
				.setPurchaseToken(purchase.getPurchaseToken())
				.build();

		billingClient.consumeAsync(consume, listener_consumed_on_background_finished);
	}

	// consume immediately after a purchase has succeded
	private static void consume(Purchase purchase) {
		Log.d("", "[java] IAB - consume single purchase");
		purchases.add(purchase);

		if (billingClient == null) {
			FirebaseLayer.crashlyticsLog("Couldn't consume purchase. BillingClient was null");
			consumePurchaseFailedCallback();
			return;
		}

		ConsumeParams consume = ConsumeParams.newBuilder()
				.setPurchaseToken(purchase.getPurchaseToken())
				.build();

		// The result goes to listener_consumed_finished, which reports success through
		// consumePurchaseSuccessCallback.
		billingClient.consumeAsync(consume, listener_consumed_finished);
	}

	public static void purchase(String sku)
	{
		Log.e("", "[java] IAB : purchase : " + sku);
		Misc.ACTIVITY_CONTEXT.runOnUiThread(() -> {
			ProductDetails product = null;

			if(productDetailsList != null && !productDetailsList.isEmpty()) {
				for (ProductDetails item : productDetailsList) {
					// There is no break, so if several details share the id, the last one wins.
					if (item.getProductId().compareTo(sku) == 0) {
						product = item;
					}
				}
			}
			// An unknown SKU, or no details loaded yet, fails straight away through
			// consumePurchaseFailedCallback.
			if(product != null) {
				if (billingClient == null) {
					FirebaseLayer.crashlyticsLog("Couldn't purchase. BillingClient was null");
					consumePurchaseFailedCallback();
					return;
				}
				ArrayList<BillingFlowParams.ProductDetailsParams> details = new ArrayList<>();
				BillingFlowParams.ProductDetailsParams.Builder builder = BillingFlowParams.ProductDetailsParams.newBuilder();
				builder.setProductDetails(product);
				details.add(builder.build());

				BillingFlowParams flowParams = BillingFlowParams.newBuilder()
						.setProductDetailsParamsList(details)
						.build();

				// This result only says whether the flow started, and it is only logged. The
				// purchase outcome arrives later through listener_purchase_finished.
				BillingResult billingResult = billingClient.launchBillingFlow(Misc.ACTIVITY_CONTEXT, flowParams);
				Log.d("", "[java] IAB - purchase responseCode = " + billingResult.getResponseCode());
			}
			else{
				FirebaseLayer.crashlyticsLog("[IABInterface] purchase "+ sku + "not found");
				consumePurchaseFailedCallback();
			}
		});
	}


	public static boolean isInAppInterfaceReady(){
		return inapp_interface_ready;
	}

	public static void getProductDetailsCallback(final String[] details){
		// Callbacks are dropped when no activity is set. Otherwise the native call runs on the GL
		// thread, which needs ACTIVITY_CONTEXT to be a MainActivity.
		if(Misc.ACTIVITY_CONTEXT == null)
			return;

		((MainActivity) Misc.ACTIVITY_CONTEXT).runOnGLThread(() -> nativeGetProductDetailsCallback(details, true));
	}

	public static void consumeSingleCallback(final String sku, final String orderId){
		if(Misc.ACTIVITY_CONTEXT == null)
			return;

		((MainActivity) Misc.ACTIVITY_CONTEXT).runOnGLThread(() -> nativeConsumeSingleCallback(sku, orderId));
	}

	public static void consumePurchaseSuccessCallback(final String sku, final String orderId){
		if(Misc.ACTIVITY_CONTEXT == null)
			return;

		((MainActivity) Misc.ACTIVITY_CONTEXT).runOnGLThread(() -> nativeConsumePurchaseSuccessCallback(sku, orderId));
	}

	public static void consumePurchaseFailedCallback(){
		Log.d("", "[java] IAB consumePurchaseFailedCallback");
		if(Misc.ACTIVITY_CONTEXT == null)
			return;

		((MainActivity) Misc.ACTIVITY_CONTEXT).runOnGLThread(() -> nativeConsumePurchaseFailedCallback());
	}

	interface CheckPurchaseOnlineListener {
		/**
		 * isPurchaseValid is true only for HTTP 200 with both success and verified true.
		 * hasCreditBeingGranted carries the server's consumed flag.
		 */
		void onCheckEnd(Purchase purchase, boolean isPurchaseValid, boolean hasCreditBeingGranted);
	}

	private static void checkPurchaseOnline(final Purchase purchase, CheckPurchaseOnlineListener callback){
		// With no activity the callback is not called, so the caller gets no result at all.
		if(Misc.ACTIVITY_CONTEXT == null) {
			return;
		}

		final String purchaseToken = purchase.getPurchaseToken();
		final String sku = purchase.getProducts().get(0);
		final String packageName = Misc.ACTIVITY_CONTEXT.getPackageName();

		JSONObject params = new JSONObject();
		try {
			params.put("productId", sku);
			params.put("token", purchaseToken);
			params.put("packageName", packageName);

			new asyncPostHttps("https://iap-api.example/api/iap/google_verify", params, (responseCode, jsonObject) -> {
				boolean success = false;
				boolean purchaseValid = false;
				boolean creditAlreadyGranted = false;
				if (jsonObject != null) {
					// A missing key throws JSONException. Flags read before it keep their values
					// and the rest stay false. For example, {success:true, verified:true} without
					// consumed gives a valid purchase when the code is 200.
					try {
						success = jsonObject.getBoolean("success");
						purchaseValid = jsonObject.getBoolean("verified");
						creditAlreadyGranted = jsonObject.getBoolean("consumed");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				boolean isPurchaseValid = responseCode == 200 && success && purchaseValid;
				callback.onCheckEnd(purchase, isPurchaseValid, creditAlreadyGranted);
			}).execute();
		} catch (JSONException e) {
			// The callback is told the check failed, so the caller still gets an answer.
			e.printStackTrace();
			callback.onCheckEnd(purchase, false, false);
		}
	}

	public static native void nativeGetProductDetailsCallback(String[] details, boolean ok);
	public static native void nativeConsumeSingleCallback(String sku, String orderId);
	public static native void nativeConsumePurchaseSuccessCallback(String sku, String orderId);
	public static native void nativeConsumePurchaseFailedCallback();

	static class PendingPurchase {
		/**
		 * One permit, shared by listener_purchase_finished and every tracking task. A Semaphore
		 * has no owner thread, so unlock() can run in a billing callback on a different thread
		 * from lock().
		 */
		private static final Semaphore semaphore = new Semaphore(1);
		/**
		 * Retry budget for interrupted acquires. lock() resets it to 3 every time it returns.
		 */
		private static int lockAttempts = 3;

		/**
		 * Nothing removes entries; get() scans the list by token.
		 */
		private static final List<PendingPurchase> pendingPurchases
				= new ArrayList<>();
		Purchase purchase = null;
		Timer timer = null;
		boolean isBeingEntitled = false;

		public static void setPurchaseAsBeingEntitled(String purchaseToken){
			PendingPurchase pending = get(purchaseToken);
			if(pending != null){
				pending.isBeingEntitled = true;
			}
		}

		public static boolean purchaseIsBeingEntitled(String purchaseToken){
			PendingPurchase pending = get(purchaseToken);
			if(pending != null){
				return pending.isBeingEntitled;
			}
			return false;
		}

		private static PendingPurchase get(String purchaseToken){
			for (PendingPurchase pending : pendingPurchases) {
				if(pending.purchase.getPurchaseToken().compareTo(purchaseToken) == 0){
					return pending;
				}
			}
			return null;
		}

		private static void add(Purchase purchase) {
			PendingPurchase pendingPurchase = new PendingPurchase();
			pendingPurchase.purchase = purchase;
			pendingPurchase.timer = new Timer();
			pendingPurchases.add(pendingPurchase);
			pendingPurchase.startTracking();
		}

		private static void lock(){
			// Each interrupt during acquire takes one from lockAttempts and tries again
			// recursively. At 0 it logs and returns without the permit.
			if (lockAttempts == 0) {
				FirebaseLayer.crashlyticsLog("[IABInterface] thread was interrupted mid-lock thrice. The user may see an 'oops' popup after a successful purchase.");
			} else {
				try {
					semaphore.acquire();
				} catch (InterruptedException e) {
					FirebaseLayer.crashlyticsLog("[IABInterface] thread was interrupted mid-lock. This should never happen.");
					lockAttempts--;
					lock();
				}
			}
			lockAttempts = 3;
		}
		private static void unlock(){
			semaphore.release();
		}

		private void startTracking() {
			// Runs at once, then every 10000 ms. A run cancels the timer if the purchase is
			// already entitled or the consume fails with an error other than DEVELOPER_ERROR. An
			// invalid check, a missing client or DEVELOPER_ERROR leave it running for the next
			// tick.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					lock();
					if(!purchaseIsBeingEntitled(purchase.getPurchaseToken())){
						if (Misc.ACTIVITY_CONTEXT == null) {
							unlock();
							return;
						}

						// The permit is released for the HTTPS check and taken again for its
						// result. The token is marked entitled before the consume call, so
						// listener_purchase_finished skips it and does not wait for the consume
						// result on the main thread; the consume callback takes the permit again
						// and clears the mark unless the consume succeeded.
						unlock();
						checkPurchaseOnline(purchase, (checkedPurchase, isPurchaseValid, hasCreditBeingGranted) -> {
							lock();
							BillingClient client = billingClient;
							if (!isPurchaseValid || client == null || purchaseIsBeingEntitled(purchase.getPurchaseToken())) {
								// keep retrying on the next tick, which stops once the token is entitled
								unlock();
								return;
							}
							setPurchaseAsBeingEntitled(purchase.getPurchaseToken());
							unlock();

							ConsumeParams consume = ConsumeParams.newBuilder()
								.setPurchaseToken(purchase.getPurchaseToken())
								.build();

							client.consumeAsync(consume, (billingResult, purchaseToken) -> {
								lock();
								String purchaseSku = purchase.getProducts().get(0);
								String orderId = purchase.getOrderId();
								if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
									get(purchase.getPurchaseToken()).isBeingEntitled = false;
								}
								switch (billingResult.getResponseCode()) {
									case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
										// keep retrying on the next tick
										break;
									case BillingClient.BillingResponseCode.OK:
										// Marking the entry entitled makes the next tick cancel
										// the timer. Adding to purchases sends any later update
										// for this token back to PendingPurchase.
										setPurchaseAsBeingEntitled(purchaseToken);
										purchases.add(purchase);
										consumePurchaseSuccessCallback(purchaseSku, orderId);
										break;
									default:
										// Any other response ends tracking, and native code is
										// told the purchase failed.
										consumePurchaseFailedCallback();
										timer.cancel();
										break;
								}
								unlock();
							});
						});
					}else{
						timer.cancel();
						unlock();
					}
				}
			}, 0, 10000);
		}
	}
}
