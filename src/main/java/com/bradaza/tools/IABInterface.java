/*
 * Connects native game code to the Play Billing library for one-time in-app products. It connects
 * the billing client, loads product details, launches purchases, checks each purchase with a
 * remote server, consumes it, and reports outcomes to native code on the GL thread. All state is
 * static: startSetup builds the client through init, and readiness is set only when the connection
 * callback succeeds, so queries and purchases depend on it first. A new purchase goes from
 * listener_purchase_finished through checkPurchaseOnline to consume and its consume listener, and
 * the purchases list lets those listeners find a purchase by token. Purchases not yet in the
 * purchased state, or whose token was already consumed this session, go to PendingPurchase, whose
 * timers retry every ten seconds under a shared lock.
 */
package com.bradaza.tools;

import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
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

public class IABInterface {

	/**
	 * Implemented in native code; the wrappers further down post these calls to the GL thread
	 * instead of calling them from billing or network threads.
	 */
	public static native void nativeConsumeSingleCallback(String product_id, String order_id);
	public static native void nativeConsumePurchaseSuccessCallback(String product_id, String order_id);
	public static native void nativeConsumePurchaseFailedCallback();
	public static native void nativeGetProductDetailsCallback(String[] rawData);
	
	/**
	 * Snapshot of productsIdsList, taken in retreivedProductsDetails.
	 */
	public static String[] inapp_product_ids;
	/**
	 * Set only by a successful onBillingSetupFinished and cleared on disconnect; the product query
	 * and previous-purchase check do nothing while it is false.
	 */
	public static boolean inapp_interface_ready = false;
	/**
	 * Purchases handed to consume in this session; the consume listeners map a token back to its
	 * purchase here, and listener_purchase_finished treats a token found here as already
	 * processed.
	 */
	private static final List<Purchase> purchases = new ArrayList<>();

	/**
	 * Null both before init and after a disconnect, which is what lets init run again.
	 */
	private static BillingClient billingClient;
	static ArrayList<String> productsIdsList = new ArrayList<>();
	/**
	 * Result of the last successful product query; purchase() searches it, so every purchase fails
	 * until it has been loaded.
	 */
	private static List<ProductDetails> productDetailsList;
	private static String iap_prefix = "";

	public static ProductDetailsResponseListener listener_product_details_response;
	public static PurchasesResponseListener listener_purchase_response;
	public static PurchasesUpdatedListener listener_purchase_finished;
	public static ConsumeResponseListener listener_consumed_on_background_finished;
	public static ConsumeResponseListener listener_consumed_finished;
	public static BillingClientStateListener listener_setup_finished;
	/**
	 * Both server-check listeners share the same callback shape; this one handles new purchases
	 * and the next one handles purchases restored by checkPreviouslyBoughtProducts.
	 */
	public static CheckPurchaseOnlineListener listener_server_check_finished;
	public static CheckPurchaseOnlineListener listener_server_check_on_background_finished;

	/**
	 * Builds all listeners, then the billing client with listener_purchase_finished as its
	 * purchase-update receiver. The client is not connected here; startSetup does that. A
	 * disconnect sets billingClient back to null, so a later startSetup reruns this and replaces
	 * every listener.
	 */
	public static void init() {
		// We don't initialize twice.
		if (billingClient != null) {
			BigFatInterface.crashlyticsLog("[IABInterface] already initialized, return");
			return;
		}

		iap_prefix = Misc.bundleId + ".ia.";

		// Answers checkPreviouslyBoughtProducts: only the first purchase in the PURCHASED state
		// per response is checked, and a verified one is then consumed through
		// consumeOnBackground; other purchases in the same response are left untouched.
		listener_purchase_response = (billingResult, purchases) -> {
			if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
				BigFatInterface.crashlyticsLog("[PurchaseResponse] bad response code: " + billingResult.getResponseCode());
				return;
			}
			for (Purchase purchase : purchases) {
				if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
					checkPurchaseOnline(purchase, listener_server_check_on_background_finished);
					break; // Only perform this once
				}
			}
		};

		// On success stores the list for purchase() and sends native code one toString string per
		// product, in list order; on failure native code gets nothing.
		listener_product_details_response = (billingResult, productDetailsList) -> {
			Log.d("","[java] IAB - ON QUERY INVENTORY FINISHED");
			if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
				Log.e("","[java] IAB - ON QUERY INVENTORY FINISHED : ERROR");
			}
			else {
				Log.d("","[java] IAB - ON QUERY INVENTORY FINISHED : SUCCESS");
				IABInterface.productDetailsList = productDetailsList;
				String[] rawData = new String[productDetailsList.size()];
				int i = 0;
				for (ProductDetails productDetails : productDetailsList) {
					rawData[i] = productDetails.toString();
					i++;
				}
				IABInterface.getProductDetailsCallback(rawData);
			}
		};

		// Consume result for a restored purchase, which consumeOnBackground put in purchases
		// before consuming; success goes to consumeSingleCallback rather than the callback used
		// for fresh purchases.
		listener_consumed_on_background_finished = (billingResult, token) -> {
			Purchase purchase = getPurchase(token);
			String product_id = purchase.getProducts().get(0);

			if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
				Log.d("","[java] IAB - listener_consumed_on_background_finished : "+product_id + " - " + token);
				IABInterface.consumeSingleCallback(product_id, purchase.getOrderId()); // signal done
			} else {
				Log.e("","[java] IAB - listener_consumed_on_background_finished ERROR "+product_id + " - " + token);
				IABInterface.consumePurchaseFailedCallback();
			}
		};
		
		// Consume result for a purchase just made through the billing flow; consume added it to
		// purchases, which is how the token maps back to product and order ids, and an unknown
		// token throws.
		listener_consumed_finished = (billingResult, token) -> {
			Purchase purchase = getPurchase(token);
			Objects.requireNonNull(purchase);
			String product_id = purchase.getProducts().get(0);
			String order_id = purchase.getOrderId();

			if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
				Log.d("","[java] IAB - listener_consumed_finished : "+product_id + " - " + order_id);
				IABInterface.consumePurchaseSuccessCallback(product_id, order_id); // signal done result product_id
			} else {
				Log.e("","[java] IAB - listener_consumed_finished ERROR "+product_id + " - " + order_id);
				IABInterface.consumePurchaseFailedCallback();
			}
		};

		// Only a verified restored purchase is consumed; a failed check is just logged and native
		// code hears nothing.
		listener_server_check_on_background_finished = (purchase, success, purchase_already_consume) -> {
			if (success) {
				consumeOnBackground(purchase);
			} else {
				Log.e("","[java] IAB - ON QUERY PURCHASES FINISHED : ERROR");
			}
		};

		// On success starts the consume and logs tracking info with the loaded product details
		// without waiting for the consume result; on failure native code gets the failure
		// callback.
		listener_server_check_finished = (purchase, success, purchase_already_consume) -> {
			if (success) {
				IABInterface.consume(purchase);
				PurchaseTracking.logPurchaseSuccessInfo(purchase, productDetailsList);
			} else {
				IABInterface.consumePurchaseFailedCallback();
			}
		};


		// The whole body runs holding the PendingPurchase lock. For each purchased item: a token
		// already in purchases gets a PendingPurchase tracker, a token whose tracker is marked as
		// being entitled is skipped, and anything else is marked and sent for server verification.
		// Items in other states, such as pending payment, get a tracker that retries every ten
		// seconds.
		listener_purchase_finished = (billingResult, purchases) -> {
			// Serializes this listener with the pending purchase timer tasks
			PendingPurchase.lock();

			Log.d("", "IAP - " + "PURCHASE FINISHED");
			// Any other code, user cancellation included, sends a single failure callback for the
			// whole update.
			if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
				for (Purchase purchase : purchases) {
					if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
						if (getPurchase(purchase.getPurchaseToken()) != null) {
							// We've already processed this purchase in this app session.
							PendingPurchase.add(purchase);
							continue;
						}

						// Skip purchases that are already being entitled.
						if (PendingPurchase.purchaseIsBeingEntitled(purchase.getPurchaseToken())) {
							continue;
						}

						Log.d("", " IAP [Java] - purchased : " + purchase.getProducts());
						// Takes effect only when a tracker for the token already exists, such as
						// one added while the purchase was pending; the mark then makes that
						// tracker stop on its next tick instead of consuming again.
						PendingPurchase.setPurchaseAsBeingEntitled(purchase.getPurchaseToken());

						checkPurchaseOnline(purchase, listener_server_check_finished);
					}
					else
					{
						PendingPurchase.add(purchase);
					}
				}
			} else {
				Log.e("", "IAP [Java] - error purchasing");
				IABInterface.consumePurchaseFailedCallback();
			}

			PendingPurchase.unlock();
		};

		// Readiness follows the connection; on disconnect both the flag and the client are cleared
		// so the next startSetup builds a fresh client.
		listener_setup_finished = new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
					BigFatInterface.crashlyticsLog("[java] IAB Problem setting up In-app Billing : " + billingResult.getDebugMessage());
				}
				else {
					BigFatInterface.crashlyticsLog("[java] IAB : IABInterface is ready");
					IABInterface.inapp_interface_ready = true;
				}
			}

			@Override
			public void onBillingServiceDisconnected() {
				BigFatInterface.crashlyticsLog("Billing client disconnected");

				billingClient = null;

				IABInterface.inapp_interface_ready = false;
			}
		};


        // enablePendingPurchases lets purchases arrive in a pending state, which
        // listener_purchase_finished hands to PendingPurchase.
        billingClient = BillingClient
                .newBuilder(GameApplication.APP_CONTEXT)
                .setListener(listener_purchase_finished)
                .enablePendingPurchases()
                .build();
    }

    /**
     * Linear search by exact token match; returns null when the token was not consumed in this
     * session.
     */
    private static Purchase getPurchase(String token) {
		for (Purchase purchase : purchases) {
			if (purchase.getPurchaseToken().compareTo(token) == 0) {
				return purchase;
			}
		}
		return null;
	}

	/**
	 * Does nothing while connected. Connection is asynchronous, so inapp_interface_ready stays
	 * false until onBillingSetupFinished reports OK and callers cannot query right after this
	 * returns.
	 */
	public static void startSetup() {
		BigFatInterface.crashlyticsLog("start setup called, is ready? " + IABInterface.isInAppInterfaceReady());

		if (!IABInterface.isInAppInterfaceReady()) {

			// Initializing here lets us avoid initializing
			// unless it's absolutely needed, which is nice.
			if (billingClient == null) {
				init();
			}

			billingClient.startConnection(listener_setup_finished);
		}
	}

	/**
	 * productsIdsList is built by clearProductIds followed by addProductId calls, then copied into
	 * inapp_product_ids on the next product query.
	 */
	public static void clearProductIds() {
		IABInterface.productsIdsList.clear();
	}

	public static void addProductId(String product_id) {
		IABInterface.productsIdsList.add(product_id);
	}

	// -----------------------------------------------------------------
	// retreived products details

	public static boolean retreivedProductsDetails(String[] items) {
		// Returns false without querying when not connected; true only means the query was posted
		// to the UI thread, and its result arrives later in listener_product_details_response.
		Log.d("","[java] IAB [retreivedProductsDetails]");

		if (billingClient == null || !IABInterface.isInAppInterfaceReady()) return false;

		Log.d("","[java] IAB [retreivedProductsDetails]");

		// inapp_product_ids is copied from productsIdsList, while the query itself is built from
		// items, each requested as a one-time product.
		inapp_product_ids = new String[IABInterface.productsIdsList.size()];

		IABInterface.productsIdsList.toArray(inapp_product_ids);
		List<QueryProductDetailsParams.Product> productList = new ArrayList<>(IABInterface.productsIdsList.size());
		for (String productId: items) {
			QueryProductDetailsParams.Product.Builder productBuilder = QueryProductDetailsParams.Product.newBuilder();
			productBuilder.setProductId(productId)
				.setProductType(BillingClient.ProductType.INAPP);
			productList.add(productBuilder.build());
		}

		// billingClient is checked again on the UI thread because a disconnect can clear it
		// between posting and running.
		Misc.ACTIVITY_CONTEXT.runOnUiThread(() -> {
			if (billingClient == null) {
				BigFatInterface.crashlyticsLog("Couldn't retrieve product details. BillingClient was null");
				return;
			}

			QueryProductDetailsParams.Builder paramsBuilder = QueryProductDetailsParams.newBuilder();
			paramsBuilder.setProductList(productList);
			billingClient.queryProductDetailsAsync(paramsBuilder.build(), listener_product_details_response);
		});

		return true;
	}

	// ----------------------------------------------------------
	// check previously bought products

	public static void checkPreviouslyBoughtProducts() {
		// Asks the store for unconsumed one-time purchases, with results going to
		// listener_purchase_response; does nothing before setup has succeeded.
		Log.d("","[Java] IAB - check pending purchases");
		if (isInAppInterfaceReady())
		{
			Misc.ACTIVITY_CONTEXT.runOnUiThread(() -> {
				if (billingClient == null) {
					BigFatInterface.crashlyticsLog("Couldn't check previously bought products. BillingClient was null");
					return;
				}

				QueryPurchasesParams.Builder paramsBuilder = QueryPurchasesParams.newBuilder();
				paramsBuilder.setProductType(BillingClient.ProductType.INAPP);

				billingClient.queryPurchasesAsync(paramsBuilder.build(), listener_purchase_response);
			});
		}
	}

	// ----------------------------------------------------------
	// consume

	private static void consumeOnBackground(Purchase p) {
		// Records the purchase before consuming so the consume listener can map the token back;
		// without a client the failure callback fires instead.
		Log.d("","[java] IAB - consume single purchase");
		purchases.add(p);

		if (billingClient == null) {
			BigFatInterface.crashlyticsLog("Couldn't consume purchase on background. BillingClient was null");
			IABInterface.consumePurchaseFailedCallback();
			return;
		}

		ConsumeParams consumeParams = ConsumeParams.newBuilder()
				.setPurchaseToken(p.getPurchaseToken())
				.build();

		billingClient.consumeAsync(consumeParams, listener_consumed_on_background_finished);
	}
	
	/**
	 * Same steps as consumeOnBackground, but the result goes to listener_consumed_finished, which
	 * reports through the purchase-success callback.
	 */
	private static void consume(Purchase p) {
		Log.d("","[java] IAB - consume single purchase");
		purchases.add(p);

		if (billingClient == null) {
			BigFatInterface.crashlyticsLog("Couldn't consume purchase. BillingClient was null");
			IABInterface.consumePurchaseFailedCallback();
			return;
		}

		ConsumeParams consumeParams = ConsumeParams.newBuilder()
				.setPurchaseToken(p.getPurchaseToken())
				.build();

		billingClient.consumeAsync(consumeParams, listener_consumed_finished);
	}

    /**
     * Runs on the UI thread because launchBillingFlow needs the activity. The product must already
     * be in productDetailsList; otherwise native code gets the failure callback. The returned
     * result is only logged, since the flow's outcome arrives in listener_purchase_finished.
     */
    public static void purchase(final String product_id) {
	    Log.e("","[java] IAB : purchase : "+product_id);

		Misc.ACTIVITY_CONTEXT.runOnUiThread(() -> {
			ProductDetails current_product_to_buy = null;
			if (productDetailsList != null && !productDetailsList.isEmpty()) {
				for (ProductDetails details : productDetailsList) {
					// There is no break, so when ids repeat the last match is used.
					if (details.getProductId().compareTo(product_id) == 0) {
						current_product_to_buy = details;
					}
				}
			}

			if (current_product_to_buy != null) {

				if (billingClient == null) {
					BigFatInterface.crashlyticsLog("Couldn't purchase. BillingClient was null");
					IABInterface.consumePurchaseFailedCallback();
					return;
				}

				List<BillingFlowParams.ProductDetailsParams> productDetailsParams = new ArrayList<>();

				BillingFlowParams.ProductDetailsParams.Builder productDetailsParamsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder();
				productDetailsParamsBuilder.setProductDetails(current_product_to_buy);

				productDetailsParams.add(productDetailsParamsBuilder.build());

				BillingFlowParams flowParams = BillingFlowParams.newBuilder()
						.setProductDetailsParamsList(productDetailsParams)
						.build();

				BillingResult billingResult = billingClient.launchBillingFlow(Misc.ACTIVITY_CONTEXT, flowParams);
				Log.d("", "[java] IAB - purchase responseCode = " + billingResult.getResponseCode());
			} else {
				BigFatInterface.crashlyticsLog("[IABInterface] purchase " + product_id + "not found");
				IABInterface.consumePurchaseFailedCallback();
			}
		});
    }

	// -----------------------------------------------------------------

    public static boolean isInAppInterfaceReady() {
		return IABInterface.inapp_interface_ready;
	}
    
    public static void getProductDetailsCallback(final String[] rawProductsDetails)
    {
    	// Each native callback wrapper drops the call when there is no activity and otherwise
    	// posts it to MainActivity's GL thread.
    	if (Misc.ACTIVITY_CONTEXT == null)
			return;
		MainActivity m_activity = (MainActivity) Misc.ACTIVITY_CONTEXT;
    	m_activity.runOnGLThread(() -> IABInterface.nativeGetProductDetailsCallback(rawProductsDetails));
    }

    public static void consumeSingleCallback(final String product_id, final String order_id) {
    	if (Misc.ACTIVITY_CONTEXT == null)
			return;

    	MainActivity m_activity = (MainActivity) Misc.ACTIVITY_CONTEXT;
    	m_activity.runOnGLThread(() -> IABInterface.nativeConsumeSingleCallback(product_id, order_id));
    }

    public static void consumePurchaseSuccessCallback(final String product_id, final String order_id)
    {
		if (Misc.ACTIVITY_CONTEXT == null)
			return;
		MainActivity m_activity = (MainActivity) Misc.ACTIVITY_CONTEXT;
    	m_activity.runOnGLThread(() -> IABInterface.nativeConsumePurchaseSuccessCallback(product_id, order_id));
    }

    public static void consumePurchaseFailedCallback() {
		Log.d("", "[java] IAB consumePurchaseFailedCallback");

		if (Misc.ACTIVITY_CONTEXT == null)
			return;
		MainActivity m_activity = (MainActivity) Misc.ACTIVITY_CONTEXT;
    	m_activity.runOnGLThread(IABInterface::nativeConsumePurchaseFailedCallback);
    }

	private static void checkPurchaseOnline(final Purchase purchase, final CheckPurchaseOnlineListener callback) {
		// Without an activity this returns and the callback never runs. Otherwise it posts the
		// first product id, token and package name as JSON and reports success only for HTTP 200
		// with both success and verified true; for example, status 200 with success true and
		// verified false reports false.
		if (Misc.ACTIVITY_CONTEXT == null)
			return;

		String token = purchase.getPurchaseToken();
		String productId = purchase.getProducts().get(0);
		String packageName = Misc.ACTIVITY_CONTEXT.getPackageName();

		JSONObject json = new JSONObject();
		try {
			json.put("productId", productId);
			json.put("token", token);
			json.put("packageName", packageName);

			new asyncPostHttps("https://verify.example/api/iap/google_verify", json, (responseCode, response) -> {
				boolean success = false;
				boolean verified = false;
				boolean consumed = false;

				// Fields are read in order, so a missing key leaves it and every later flag false,
				// and a null response leaves all three false.
				if (response != null) {
					try {
						success = response.getBoolean("success");
						verified = response.getBoolean("verified");
						consumed = response.getBoolean("consumed");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				callback.onCheckEnd(purchase, (responseCode == 200 && success && verified), consumed);
			}).execute();
		} catch (JSONException e) {
			e.printStackTrace();
			callback.onCheckEnd(purchase, false, false);
		}
	}

	/**
	 * Tracks a purchase that could not be entitled directly: its own timer polls verification and
	 * consumption every ten seconds until consumption succeeds, fails with another code, or the
	 * token gets marked as being entitled. The static list and marks are shared with
	 * listener_purchase_finished through the one-permit semaphore used as a mutex.
	 */
	static class PendingPurchase {
		Purchase purchase = null;
		Timer timer = null;
		boolean isBeingEntitled = false;
		private static final Semaphore semaphore = new Semaphore(1);
		/**
		 * Interrupted acquire attempts allowed per lock call; reset to 3 when the call ends.
		 */
		private static int lockAttempts = 3;

		/**
		 * Without a tracker for the token this has no effect.
		 */
		public static void setPurchaseAsBeingEntitled(String token) {
			PendingPurchase pendingPurchase = get(token);
			if (pendingPurchase != null) {
				pendingPurchase.isBeingEntitled = true;
			}
		}

		public static boolean purchaseIsBeingEntitled(String token) {
			PendingPurchase pendingPurchase = get(token);
			if (pendingPurchase != null) {
				return pendingPurchase.isBeingEntitled;
			}
			return false;
		}

		private static final List<PendingPurchase> pendingPurchases = new ArrayList<>();

		private static PendingPurchase get(String token) {
			for (PendingPurchase pending_purchase : pendingPurchases) {
				if (pending_purchase.purchase.getPurchaseToken().compareTo(token) == 0) {
					return pending_purchase;
				}
			}
			return null;
		}

		/**
		 * Each call adds a new tracker and starts its timer at once.
		 */
		private static void add(Purchase purchase) {
			PendingPurchase pendingPurchase = new PendingPurchase();
			pendingPurchase.purchase = purchase;
			pendingPurchase.timer = new Timer();
			pendingPurchases.add(pendingPurchase);
			pendingPurchase.startTracking();
		}

		/**
		 * Each interruption uses up one attempt and retries; once the attempts reach zero, the
		 * call logs and returns without taking the permit.
		 */
		private static void lock() {
			if (lockAttempts == 0) {
				BigFatInterface.crashlyticsLog("[IABInterface] thread was interrupted mid-lock thrice. The user may see an 'oops' popup after a successful purchase.");
			} else {
				try {
					semaphore.acquire();
				} catch (InterruptedException ex) {
					BigFatInterface.crashlyticsLog("[IABInterface] thread was interrupted mid-lock. This should never happen.");
					lockAttempts--;
					lock(); // retry until the attempts run out
				}
			}

			lockAttempts = 3;
		}

		private static void unlock() {
			semaphore.release();
		}

		/**
		 * Runs first at once, then every 10000 ms on the timer's own thread. The lock is dropped
		 * before the network check so the purchase listener is not blocked during it.
		 */
		private void startTracking() {
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					PendingPurchase.lock();

					if (PendingPurchase.purchaseIsBeingEntitled(purchase.getPurchaseToken())) {
						timer.cancel();
						PendingPurchase.unlock();
						return;
					}

					PendingPurchase.unlock();

					// An unverified result leaves the timer running, so the next tick checks
					// again.
					IABInterface.checkPurchaseOnline(purchase, (checkedPurchase, verified, alreadyConsumed) -> {
						if (!verified) {
							// keep tracking, retried on the next tick
							return;
						}
						consumeVerified();
					});
				}

				// Rechecks the mark under the lock, since another path may have marked the token
				// while the check ran. The token is marked before the lock is released, so
				// listener_purchase_finished skips it while the consume runs; the listener takes
				// the lock again and clears the mark unless the consume succeeded. Without a
				// billing client, as after a disconnect, the next tick tries again.
				private void consumeVerified() {
					PendingPurchase.lock();

					if (PendingPurchase.purchaseIsBeingEntitled(purchase.getPurchaseToken())) {
						timer.cancel();
						PendingPurchase.unlock();
						return;
					}

					BillingClient client = IABInterface.billingClient;
					if (client == null) {
						PendingPurchase.unlock();
						return;
					}
					PendingPurchase.setPurchaseAsBeingEntitled(purchase.getPurchaseToken());
					PendingPurchase.unlock();

					ConsumeParams consumeParams =
							ConsumeParams.newBuilder()
								.setPurchaseToken(purchase.getPurchaseToken())
								.build();

					ConsumeResponseListener listener = (billingResult, s) -> {
						PendingPurchase.lock();
						String product_id        = purchase.getProducts().get(0);
						String order_id          = purchase.getOrderId();
						if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
							PendingPurchase.get(purchase.getPurchaseToken()).isBeingEntitled = false;
						}

						switch (billingResult.getResponseCode()) {
							case BillingClient.BillingResponseCode.OK:

								// The mark stops this tracker on its next tick and makes
								// listener_purchase_finished skip the token, and the entry in
								// purchases makes later updates for it count as already processed.
								PendingPurchase.setPurchaseAsBeingEntitled(s);

								IABInterface.purchases.add(purchase);
								IABInterface.consumePurchaseSuccessCallback(product_id, order_id); // signal done result product_id
								break;

							case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
								// keep tracking, retried on the next tick
								break;

							// Any other code reports failure and stops tracking this purchase.
							default: IABInterface.consumePurchaseFailedCallback(); timer.cancel();
						}

						PendingPurchase.unlock();
					};

					client.consumeAsync(consumeParams, listener);
				}
			}, 0, 10000); // check every 10s
		}
	}

	interface CheckPurchaseOnlineListener {
		/**
		 * success is true only when the server both succeeded and verified; the last flag is the
		 * server's consumed value.
		 */
		void onCheckEnd(Purchase purchase, boolean success, boolean purchase_already_consumed);
	}
}
