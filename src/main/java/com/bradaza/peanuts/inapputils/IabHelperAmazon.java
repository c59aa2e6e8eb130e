/*
 * Adapts Amazon's in-app purchasing service to the IabHelper API, so callers can set up billing,
 * query products and purchases, buy items and consume them. Each request goes through the inner
 * PurchasingHelper, which registers itself as the store listener, stores one pending callback per
 * request kind and calls the PurchasingService. Store responses come back to PurchasingHelper's
 * callbacks, which turn products and receipts into SkuDetails and Purchase objects and cache them
 * in mSkuDetailsList and mPurchaseUpdates. The async query methods fetch fresh data first and then
 * build an Inventory from those caches; querySkuDetails and queryPurchases return -1002 while a
 * cache is still null.
 */
package com.bradaza.peanuts.inapputils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class IabHelperAmazon extends IabHelper {
	
	//Products related members
	ArrayList<SkuDetails> mSkuDetailsList = null;
	/**
	 * Filled by onPurchaseUpdatesResponse and set back to null whenever a new purchase-updates
	 * request starts; null means no data yet, and queryPurchases reads it that way.
	 */
	ArrayList<Purchase> mPurchaseUpdates = null;
	
	//Purchasing service helper
	PurchasingHelper mPurchaseHelper = new PurchasingHelper(mContext);
	String mPurchasingItemType;
	
	//User data
	String mUserId;
	/**
	 * Set together with mUserId from the user-data response during setup.
	 */
	String mMarketplace;
	
	/**
	 * Only the result code is passed; the product data itself is read back from mSkuDetailsList.
	 */
	interface OnQuerySkuDetailsFinishedListener{
		public void onQuerySkuDetailsFinished(IabResult result);
	}	
	interface OnQueryPurchasesFinishedListener{
		public void onQueryPurchasesFinished(IabResult result);
	}

	/**
	 * Helper function to map an Amazon product type to a purchase type
	 */
	String getItemTypeFromProductType(ProductType theProductType){
		// Any product type other than consumable or subscription maps to the empty string, so
		// consume rejects such purchases because their type is not "inapp".
		String retValue = "";
		switch (theProductType){
			case CONSUMABLE:
				retValue = "inapp";
				break;
			case SUBSCRIPTION:
				retValue = "subs";
				break;
			default:
				break;
		}
		
		return retValue;
	}
	
	/**
	 * Helper function to build a purchase object from a receipt
	 * @param theReceipt Reference to the receipt
	 */
	Purchase getPurchaseFromReceipt(Receipt theReceipt){
		// Stays null if building the JSON throws, so callers can get null for a receipt.
		Purchase retValue = null;
		String purchaseType = getItemTypeFromProductType(theReceipt.getProductType());
		JSONObject productData = new JSONObject();
		
		try {
			// orderId holds the Amazon receipt id; consume later passes it to notifyFulfillment.
			productData.put("orderId", theReceipt.getReceiptId());
			productData.put("productId", theReceipt.getSku());
			productData.put("purchaseTime", theReceipt.getPurchaseDate().getTime());

			retValue = new Purchase(purchaseType, productData.toString(), "");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return retValue;
	}
	
	/**
	 * Helper function to build a skuDetail object from a product
	 * @param theProduct Reference to the product
	 */
	SkuDetails getSkuDetailsFromProduct(Product theProduct){
		SkuDetails retValue = null;
		
		String priceCurrencyCode = "";
		long priceAmountMicros = 0;
		
		// Takes the first decimal number in the price text, for example "$1.99" yields "1.99"; a
		// price with no decimal point does not match, so currency stays empty and micros stay 0.
		Pattern findPrice = Pattern.compile("\\d*\\.\\d+");
    	Matcher priceMatch = findPrice.matcher(theProduct.getPrice());
    	
    	if (priceMatch.find()) {
    		String price = priceMatch.group();
    		// Whatever is left once the number is removed and the text is trimmed is used as the
    		// currency code, so "$1.99" gives "$".
    		priceCurrencyCode = theProduct.getPrice().replace(price, "").trim();
    		// Converts to millionths and rounds, so 1.99 becomes 1990000 rather than a truncated
    		// floating-point value.
    		priceAmountMicros = Math.round(Double.parseDouble(price)*1000000);
    	}
		
		String purchaseType = getItemTypeFromProductType(theProduct.getProductType());
		JSONObject productData = new JSONObject();
		
		try {
			productData.put("productId", theProduct.getSku());
			productData.put("price", theProduct.getPrice());
			productData.put("title", theProduct.getTitle());
			productData.put("description", theProduct.getDescription());
			productData.put("price_currency_code", priceCurrencyCode);
			productData.put("price_amount_micros", priceAmountMicros);

			retValue = new SkuDetails(purchaseType, productData.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return retValue;
	}
	
	
	public IabHelperAmazon(Context ctx, String base64PublicKey) {
		super(ctx, base64PublicKey);
	}

	/**
	 * Override from IabHelper (Nothing to do on Amazon)
	 */
	@Override
	public boolean handleActivityResult(int requestCode, int resultCode,
			Intent data) {
		return false;
	}

	/**
	 * Override from IabHelper
	 */
	@Override
	public void startSetup(final OnIabSetupFinishedListener listener) {
		// Setup may run only once; mSetupDone is set in onUserDataResponse once the store answers.
		checkNotDisposed();
		if (mSetupDone) throw new IllegalStateException("IAB helper is already set up.");
	    logDebug("Starting in-app billing setup.");

	    try {
	    	// Subscriptions are marked unsupported here, so launchPurchaseFlow rejects "subs"
	    	// items.
	    	mSubscriptionsSupported = false;

		    // getUserData returns false when a user-data request is still pending; that listener
		    // is kept, and this caller gets -1002 straight away.
		    if (!mPurchaseHelper.getUserData(listener)) {
		       	logDebug("Setup: service already called.");
	            if (listener != null) listener.onIabSetupFinished(new IabResult(-1002, "Setup called twice"));
		    }
	    } catch (Exception e) {
	   		logError("Exception while launching setup flow");
	        if (listener != null) listener.onIabSetupFinished(new IabResult(-1001, "RemoteException while setting up in-app billing."));
            e.printStackTrace();
	    }
	}

	/**
	 * At the time of clean up the store has to be unregistered. No responses will then be notified
	 */
	@Override
	public void dispose() {
		super.dispose();
		// Passing null as the listener stops the store from delivering further responses to
		// PurchasingHelper.
		PurchasingService.registerListener(mContext, null);
		mPurchaseListener = null;
		
		mSkuDetailsList = null;
		mPurchaseUpdates = null;
	}

	/**
	 * Override from IabHelper
	 */	
	@Override
	public void queryInventoryAsync(final List<String> additionalSkuList, 
			final QueryInventoryFinishedListener listener) {
		checkSetupDone("queryInventory");
		try {
			// The async flag stays set until the product-data callback runs, or until the
			// empty-list branch below ends it.
			flagStartAsync("refresh_inventory");
			
			// Duplicate SKUs collapse in the set; a null or empty list skips the store call.
			final Set<String> additionalSkuListCopy = new HashSet<String>();
			if (additionalSkuList != null){
				//Just in case check all entries if there are repeated values (Shouldn't happen)
				for (String sku:additionalSkuList){
					if (!additionalSkuListCopy.contains(sku)){
						additionalSkuListCopy.add(sku);
					}
				}
			}
			
			// With nothing to look up, the listener gets code 0 and an empty Inventory without
			// contacting the store.
			if (additionalSkuListCopy.size() == 0){
				flagEndAsync("refresh_inventory");
				listener.onQueryInventoryFinished(new IabResult(0, "empty inventory"), new Inventory());
			} else {
				//Request information from the store
				mPurchaseHelper.getProductData(additionalSkuListCopy, new OnQuerySkuDetailsFinishedListener() {					
					@Override
					public void onQuerySkuDetailsFinished(IabResult result) {
						flagEndAsync("refresh_inventory");
						Inventory theInventory = null;
						if (result.getResponse() == 0){
							try {
								// onProductDataResponse has just filled mSkuDetailsList, so
								// querySkuDetails can answer from it instead of returning -1002.
								// Failures come back as IabException and replace the result.
								theInventory = queryInventory(additionalSkuList);
							} catch (IabException e) {
								result = e.getResult();
							}
						}
						if (listener!= null){
							listener.onQueryInventoryFinished(result, theInventory);
						}						
					}
				});
			}	
        } catch (IllegalStateException e) {}		
	}

	/**
	 * Override from IabHelper
	 */	
	@Override
	protected void consume(Purchase itemInfo) throws IabException {
        checkNotDisposed();
        checkSetupDone("consume");

        // Only consumables can be fulfilled; subscriptions and unmapped types fail with -1010.
        if (!itemInfo.mItemType.equals("inapp")) {
            throw new IabException(-1010,
                    "Items of type '" + itemInfo.mItemType + "' can't be consumed.");
        }

        try {
            String token = itemInfo.getSku();
            String orderID = itemInfo.getOrderId();
            logDebug("Consuming sku: " + token);
            
            // Fulfillment is keyed by the receipt id, which was stored as orderId; the SKU is used
            // only for logging.
            mPurchaseHelper.consume(orderID, true);
        }
        catch (Exception e) {
            throw new IabException(-1001, "Remote exception while consuming. PurchaseInfo: " + itemInfo,
            		e);
        }
	}

	/**
	 * Override from IabHelper
	 */		
	@Override
	public void queryPurchasesAsync(final QueryPurchasesFinishedListener listener) {
		checkSetupDone("queryPurchases");
		try {
			// reset true below asks the store for the full purchase history instead of only
			// changes since the last request.
			flagStartAsync("refresh_purchases");
			
			//Request information from the store
			mPurchaseHelper.getPurchaseUpdates(true, new OnQueryPurchasesFinishedListener() {										
				@Override
				public void onQueryPurchasesFinished(IabResult result) {
					flagEndAsync("refresh_purchases");
					Inventory theInventory = null;
					if (result.getResponse() == 0){
						try {
							// mPurchaseUpdates was filled by the callback, so the no-argument
							// queryPurchases can build the inventory from it.
							theInventory = queryPurchases();
						} catch (IabException e) {
							result = e.getResult();
						}
					}
					if (listener!= null){
						listener.onQueryPurchasesFinished(result, theInventory);
					}	
				}
			});
        } catch (IllegalStateException e) {}		
	}

	/**
	 * Override from IabHelper
	 */		
	@Override
	public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
        checkNotDisposed();
        checkSetupDone("launchPurchaseFlow");
		flagStartAsync("launch_purchase_flow");
		// startSetup has set mSubscriptionsSupported to false, so a "subs" request ends here with
		// -1009 before the store is called.
		if (itemType.equals("subs") && !mSubscriptionsSupported) {
            IabResult r = new IabResult(-1009,
                    "Subscriptions are not available.");
            flagEndAsync("launchPurchaseFlow");
            if (listener != null) listener.onIabPurchaseFinished(r, null);
            return;
        }
		
		try {
			// The outcome arrives in onPurchaseResponse, which clears the async flag and calls the
			// listener. If a purchase is already pending, purchase returns false and this listener
			// is not stored.
			mPurchaseHelper.purchase(sku, listener);		
		} catch (Exception e) {
			logError("Exception while launching purchase flow for sku " + sku);
			e.printStackTrace();
			flagEndAsync("launch_purchase_flow");
			if (listener != null)  listener.onIabPurchaseFinished(
				new IabResult(-1001, "Remote exception while starting purchase flow"), 
				null);
		}
	}	
	
	/**
	 * Override from IabHelper
	 */	
	@Override
    protected int querySkuDetails(String itemType, Inventory inv, List<String> moreSkus)
    		throws RemoteException, JSONException {
        logDebug("Querying SKU details.");
        
        Set<String> skuList = new HashSet<String>();
        // Owned SKUs of the type and the extra SKUs are merged; the set drops duplicates.
        skuList.addAll(inv.getAllOwnedSkus(itemType));
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (!skuList.contains(sku)) {
                	skuList.add(sku);
                }
            }
        }

        if (skuList.size() == 0) {
            logDebug("queryPrices: nothing to do because there are no SKUs.");
            return 0;
        }
        
        int response = 0;
        try {
        	// With no cached product data, a request is sent without a listener and -1002 is
        	// returned, so the caller must retry after the response has filled the cache.
        	if (mSkuDetailsList == null){
        		mPurchaseHelper.getProductData(skuList, null);
        		response = -1002;
        		logDebug("queryPrices: service needs to refresh.");
        	} else {
				// Only cached details whose SKU was asked for are added to the inventory.
				for (SkuDetails skuDetails:mSkuDetailsList){
					if (skuList.contains(skuDetails.getSku())){
						logDebug("Got sku details: " + skuDetails);
						inv.addSkuDetails(skuDetails);
					}
				}
			}
        } catch (Exception e) {
            e.printStackTrace();
        	response = -1001;
        }
        
        return response;
	}
	
	/**
	 * Override from IabHelper
	 */	
	@Override
	protected int queryPurchases(Inventory result, String PURCHASE_TYPE) 
			throws JSONException, RemoteException {
		logDebug("Querying owned items, item type: " + PURCHASE_TYPE);
		logDebug("Package name: " + mContext.getPackageName());
		
		logDebug("Getting Purchases");
		int response = 0;
		try {
			// Every cached purchase is added whatever PURCHASE_TYPE is; a null cache triggers a
			// full refresh and returns -1002.
			if (mPurchaseUpdates != null){
				for (Purchase purchase:mPurchaseUpdates){
					logDebug("Got purchase: " + purchase);
					result.addPurchase(purchase);	
				}
			} else {
        		mPurchaseHelper.getPurchaseUpdates(true, null);
        		response = -1002;
        		logDebug("queryPrices: service needs to refresh.");
        	}
        } catch (Exception e) {
            e.printStackTrace();
        	response = -1001;
        }
        
        return response;
	}
	
	/**
	 * Auxiliary class to handle the communication with the store in an easier  
	 * way
	 */
	class PurchasingHelper implements PurchasingListener
	{
		//Callbacks of the different request calls. These are valid only once (A new one is initialized to null)
		private OnIabSetupFinishedListener mUserDataListener = null;
		/**
		 * Each listener field also acts as a busy flag: a request of that kind starts only while
		 * its field is null, and the matching response clears it. A request started with a null
		 * listener leaves the flag open.
		 */
		private OnQuerySkuDetailsFinishedListener mProductDataListener = null;
    	private OnQueryPurchasesFinishedListener mPurchaseUpdatesListener = null;		
    	private OnIabPurchaseFinishedListener mPurchaseListener = null;
		
		/**
		 * Clears the shared outer caches and user data so nothing is cached until the first store
		 * response.
		 */
		PurchasingHelper(Context ctx){
			mUserId = null;
			mMarketplace = null;
			mSkuDetailsList = null;
			mPurchaseUpdates = null;
			
			//Initialize the callback delegates
			mUserDataListener = null;
			mProductDataListener = null;
			mPurchaseUpdatesListener = null;
			mPurchaseListener = null;
			
			// Registers this helper as the store listener, so all four response callbacks below
			// arrive here.
			PurchasingService.registerListener(ctx, this);	
		}
		
		public void consume(String receiptId, boolean success){
			// true reports the item as fulfilled; false reports it as unavailable.
			PurchasingService.notifyFulfillment(receiptId, success? FulfillmentResult.FULFILLED : FulfillmentResult.UNAVAILABLE);
		}
		
		public boolean getUserData(OnIabSetupFinishedListener listener){
			boolean retValue = false;
			// The user id and marketplace are cleared before the request, so they stay null until
			// a successful response.
			if (mUserDataListener == null){
				retValue = true;
				//Cleanup the info
				mUserId = null;
				mMarketplace = null;
				//Store the callback and call the service
				mUserDataListener = listener;
				PurchasingService.getUserData();
			}
			return retValue;
		}
		
		public boolean getProductData(Set<String> skuList, OnQuerySkuDetailsFinishedListener listener){		
			boolean retValue = false;
			// The cache is cleared before the request, so querySkuDetails returns -1002 until the
			// response arrives.
			if (mProductDataListener == null){
				retValue = true;
				//Cleanup the info
				mSkuDetailsList = null;
				//Store the callback and call the service
				mProductDataListener = listener;
				PurchasingService.getProductData(skuList);
			}
			return retValue;
		}
		
		public boolean getPurchaseUpdates(boolean reset, OnQueryPurchasesFinishedListener listener){
			boolean retValue = false;
			if (mPurchaseUpdatesListener == null){
				retValue = true;
				//Cleanup the info
				mPurchaseUpdates = null;
				//Store the callback and call the service
				mPurchaseUpdatesListener = listener;
				// reset true returns all receipts; the paging call in onPurchaseUpdatesResponse
				// passes false to continue from the current position.
				PurchasingService.getPurchaseUpdates(reset);
			}
			return retValue;			
		}
		
		public boolean purchase(String sku, OnIabPurchaseFinishedListener listener) throws InterruptedException{
			boolean retValue = false;
			// A second purchase while one is pending is refused; nothing is sent to the store.
			if (mPurchaseListener == null){
				retValue = true;
				//Store the callback and call the service
				mPurchaseListener = listener;
				PurchasingService.purchase(sku);
			}
			return retValue;			
		}
		
		//-----------------------------------------------------------------------------------------
		// Store callbacks
	    @Override
	    public void onProductDataResponse(ProductDataResponse response) {
	        logDebug("getProducts: product Data Response = " + response.toString());
	       
	        ProductDataResponse.RequestStatus status = response.getRequestStatus();
	        IabResult result = null;
	        // FAILED falls through into NOT_SUPPORTED, but because result is already set to 6 it
	        // keeps that code; any other status leaves result null for the listener.
	        switch (status) {
    			case SUCCESSFUL:
    				//Updating list of products
    				if (mSkuDetailsList == null){
    					// The list was cleared by getProductData, so each successful response
    					// starts a fresh list that is then appended to.
    					mSkuDetailsList = new ArrayList<SkuDetails>();
    				}
    				Map<String,Product> productData = response.getProductData();
    				for (String SKU: productData.keySet())
    				{
    					Product product = productData.get(SKU);
    					SkuDetails skuMappedFromProduct = getSkuDetailsFromProduct(product);
    					mSkuDetailsList.add(skuMappedFromProduct);
    				}
            		result = new IabResult(0, "Product updates finished successful");
	            	break;

	            case FAILED:
	            	if (result == null){
	            		result = new IabResult(6, "Product updates finished unsuccessful");
	            	}
	            case NOT_SUPPORTED:
	                if (result == null){
	            		result = new IabResult(-1002, "Bad product updates");
	            	}
	            	break;
	            default:
	            	break;
	        }
	        
	        // The listener is cleared only after it returns, so a product request started from
	        // inside it is refused.
	        if (mProductDataListener != null){
	        	mProductDataListener.onQuerySkuDetailsFinished(result);
	        	mProductDataListener = null;
	        }
	    }
	    
	    @Override
	    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
	    	logDebug("getPurchases: purchases Data Response = " + response.toString());
	        IabResult result = null;
	        
	        switch (response.getRequestStatus()) {
	            case SUCCESSFUL:
					//Updating list of products
					if (mPurchaseUpdates == null){
						mPurchaseUpdates = new ArrayList<Purchase>();
					}
					for (final Receipt receipt : response.getReceipts()) {
						Purchase purchaseItem =  getPurchaseFromReceipt(receipt);
						mPurchaseUpdates.add(purchaseItem);
					};
					
					// More pages are fetched before anyone is notified; the stored listener stays
					// set, so for two pages it is called once, after the second.
					if(response.hasMore()) {
						PurchasingService.getPurchaseUpdates(false);
						return;
					}
					
            		result = new IabResult(0, "Purchase updates finished successful");
	            	break;

	            case FAILED:
	            	if (result == null){
	            		result = new IabResult(6, "Purchase updates finished unsuccessful");
	            	}
	            case NOT_SUPPORTED:
	                if (result == null){
	            		result = new IabResult(-1002, "Bad purchase updates");
	            	}
	            	break;
	            default:
	            	break;
	        }
	        
	        // On FAILED or NOT_SUPPORTED, mPurchaseUpdates stays null because the request cleared
	        // it.
	        if (mPurchaseUpdatesListener != null){
	        	mPurchaseUpdatesListener.onQueryPurchasesFinished(result);
	        	mPurchaseUpdatesListener = null;
	        }
	    }
	    
	    @Override
	    public void onPurchaseResponse(PurchaseResponse response) {
	        logDebug("purchase: Response = " + response.toString());
	        IabResult result = null;
	        Purchase purchase = null;
	      
	        // Check purchase response status   
	        switch (response.getRequestStatus()) {
	        	case SUCCESSFUL:
	        		final Receipt receipt = response.getReceipt();
		            // Check to see if the purchase was successful
		            if (!receipt.isCanceled()) {
		                logDebug("Purchase success");
		                purchase =  getPurchaseFromReceipt(response.getReceipt());
	            		result = new IabResult(0, "purchase done.");
		            } else {
		                logDebug("Purchase was canceled");
	            		result = new IabResult(1, "purchase canceled.");
		            }
	            	break;
	            case INVALID_SKU: 
	            	result = new IabResult(4, "Invalid purchase");
	            	break;
	            case ALREADY_PURCHASED:
	            	result = new IabResult(7, "Already owned sku");
	            	break;
	            case FAILED:
	            	if (result == null){
	            		result = new IabResult(6, "Purchase updates finished unsuccessful");
	            	}
	            	break;
	            case NOT_SUPPORTED:
	                if (result == null){
	            		result = new IabResult(-1002, "Bad purchase");
	            	}
	            	break;
	            default:
	            	// Unlisted statuses return without clearing the async flag or the stored
	            	// listener, so later purchases are refused.
	            	return;
	        }
	        
	    	//if there was no defined result, it means something went wrong
	    	if (result == null){
	    		result = new IabResult(4, "Invalid purchase");
	    	}
	    	
	        // Ends the flag set in launchPurchaseFlow before notifying, so the listener can start
	        // another async operation.
	        flagEndAsync("launch_purchase_flow");
	        if (mPurchaseListener != null){
	        	mPurchaseListener.onIabPurchaseFinished(result, purchase);
	        }
	        // Cleared even when no listener was stored, so the next purchase request is accepted.
	        mPurchaseListener = null;
	    }

	    @Override
	    public void onUserDataResponse(UserDataResponse response) {
	        logDebug("Setup: user Data Response = " + response.toString());
	        UserDataResponse.RequestStatus status = response.getRequestStatus();
	        IabResult result = null;
	        
	        switch (status) {
    			case SUCCESSFUL:
	            	// Set user data
	            	mUserId = response.getUserData().getUserId();
	            	mMarketplace = response.getUserData().getMarketplace();
            		result = new IabResult(0, "Setup finished successful");
    			// SUCCESSFUL falls through here, but because result is already set the null checks
    			// keep code 0.
    			case FAILED:
	            	if (result == null){
	            		result = new IabResult(6, "Setup finished unsuccessful");
	            	}
	            case NOT_SUPPORTED:
	                if (result == null){
	            		result = new IabResult(-1002, "Bad Setup");
	            	}
	                break;
	            default:
	                break;
	        }
	        
	        // Setup is marked done for every status, failures included, so startSetup cannot be
	        // called again.
	        mSetupDone = true;
	        
	        if (mUserDataListener != null){
	        	mUserDataListener.onIabSetupFinished(result);
	        	mUserDataListener = null;
	        }
	    }
	}
}
