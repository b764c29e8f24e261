/*
 * Bridges Cordova JavaScript actions to Android in-app billing through IabHelper and hands
 * purchase receipts (original JSON plus signature) to native code via processReceipt. The
 * "initialise" action must come first: it starts the native side, creates m_helper and starts
 * billing setup, which sets m_IabHelperSetup when it succeeds. "getIAPList" queries the listed
 * SKUs on a background thread, replaces the shared m_inventory cache and replies with a JSON
 * object keyed by SKU. "purchaseIAP" launches the purchase flow, whose result returns through
 * onActivityResult to m_purchaseFinishedListener; that listener and consumeReceipt both read
 * m_inventory, so they depend on a prior getIAPList.
 */
package com.norbedor.purchaseValidation;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.android.util.IabException;
import com.android.util.IabHelper;
import com.android.util.IabResult;
import com.android.util.Inventory;
import com.android.util.Purchase;
import com.android.util.SkuDetails;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NorlezaPurchaseValidation extends CordovaPlugin {
	// Debug tag, for logging
	static final String TAG = "Purchase Validation(Android)";

	/**
	 * Gates nearly all logging and is also passed to the helper's own debug logging; a few error
	 * logs below ignore it.
	 */
	private static boolean IS_DEBUG = true;
	

	// The helper object
	IabHelper m_helper;

	// Inventory.
	Inventory m_inventory;

	String m_publicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

	/**
	 * Set to true only by the setup listener in initialise; GetInAppPurchases reads it to decide
	 * whether setup must be run again before querying.
	 */
	boolean m_IabHelperSetup = false;

	// list of skus we want to get information about
	List<String> m_skus;

	// (arbitrary) request code for the purchase flow
	static final int RC_REQUEST = 10001;

	/**
	 * Returns true whenever any active network info exists, without checking its connected state;
	 * getInventoryList uses it to pick the price text.
	 */
	private boolean isNetworkConnected() {
		final ConnectivityManager conMgr = (ConnectivityManager)cordova.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo activeNetwork =  conMgr.getActiveNetworkInfo();
		if (activeNetwork != null) {
			return true;
		}
		return false;
	}

	// Implemented in native code
	public native void processReceipt(String x, String y);

	/**
	 * Called at the start of initialise, before the billing helper is created.
	 */
	public native void initialiseCPP();

	
	/**
	 * "initialise" falls through to the final return true; "getIAPList" returns true once its
	 * thread starts and answers later through callbackContext; "purchaseIAP" and unknown actions
	 * return false.
	 */
	@Override
	public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
		if (action.equals("initialise")) {
			if (IS_DEBUG) {
				Log.d(TAG,"initialise called.");
			}
			this.initialise();
		} else if (action.equals("getIAPList")) {
			if (IS_DEBUG) {
				Log.d(TAG,"getIAPList()");
			}
			try {

				// Each element of data is read as a string in order, so ["gem","coin"] becomes the
				// list [gem, coin], whose entries become the keys of the reply.
				List<String> skus = new ArrayList<String>();
				for(int i=0;i<data.length();++i) {
					skus.add(data.getString(i));
				}
				// queryInventory returns its result directly, so the query runs on its own thread
				// rather than the calling one.
				new Thread(new GetInAppPurchases(skus,callbackContext)).start();
				return true;
			}
			catch (JSONException e) {
				callbackContext.error("Stuff went wrong");
			}
			return false;
		} else if (action.equals("purchaseIAP")) {
			final String payload = "1234";
			// Registers this plugin to receive the purchase activity's result, so onActivityResult
			// sees request code RC_REQUEST.
			cordova.setActivityResultCallback (this);
			final String purchaseSku = data.getString(0);

			if (IS_DEBUG) {
				Log.d(TAG,"purchaseIAP " + purchaseSku);
			}
			// The outcome is delivered later: onActivityResult passes it to handleActivityResult,
			// which calls m_purchaseFinishedListener.
			m_helper.launchPurchaseFlow(this.cordova.getActivity(), purchaseSku, RC_REQUEST,
					m_purchaseFinishedListener, payload);
			return false;
		} else {
			if (IS_DEBUG) {
				Log.d(TAG,"Called undefined method." + action);
			}
			return false;
		}
		return true;
	}

	/**
	 * Passes activity results to the billing helper; results it doesn't
	 * handle go to the default implementation.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (IS_DEBUG) {
			Log.d(TAG,"onActivityResult(" + requestCode + "," + resultCode + "," + data);

		}
		// Requires m_helper to exist, so initialise must have run; results the helper does not
		// recognise go to the default handling.
		if (!m_helper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
		else {
			if (IS_DEBUG) {
				Log.d(TAG,"onActivityResult handled by IABUtil.");
			}
		}
	}

	/** Initialises the native side and sets up the in-app billing helper. */
	private void initialise() {
		if (IS_DEBUG) {
			Log.d(TAG,"initialise()");
		}
		this.initialiseCPP();

		m_helper = new IabHelper(cordova.getActivity().getApplicationContext(), m_publicKey);
		if (IS_DEBUG) {
			Log.d(TAG,"m_helper created");
		}

		m_helper.enableDebugLogging(IS_DEBUG, TAG);
		if (IS_DEBUG) {
			Log.d(TAG,"m_helper enableDebugLogging");
		}

		if (IS_DEBUG) {
			Log.d(TAG,"Starting setup.");
		}

		// Setup completes asynchronously; only a successful result with m_helper still present
		// sets m_IabHelperSetup.
		m_helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (IS_DEBUG) {
					Log.d(TAG,"Setup finished.");
				}

				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					if (IS_DEBUG) {
						Log.e(TAG,"Problem setting up in-app billing: " + result);
					}
					return;
				}
				// Have we been disposed of in the meantime? If so, quit.
				if (m_helper == null) return;

				if (IS_DEBUG) {
					Log.d(TAG,"Setup successful. Querying inventory.");
				}

				m_IabHelperSetup = true;							  
			}
		});

	}


	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener m_purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			if (IS_DEBUG) {
				Log.d(TAG,"Purchase finished: " + result + ", purchase: " + purchase);
			}

			// if we were disposed of in the meantime, quit.
			if (m_helper == null) return;

			// Responses 7 and -1011 skip the failure check and instead look up the SKU in the
			// cached inventory, forwarding its stored receipt if one is cached; this path reads
			// purchase.getSku() and m_inventory.
			if (result.getResponse() == 7 || result.getResponse() == -1011) {
				if (IS_DEBUG) {
					Log.d(TAG,"The item is already owned Going to see if it's in the inventory");
				}
				if (m_inventory.hasDetails(purchase.getSku())) {

					Purchase gemPurchase = m_inventory.getPurchase(purchase.getSku());
					if(gemPurchase != null) {
						processReceipt(gemPurchase.getOriginalJson(), gemPurchase.getSignature());
					}
				}
			}
			else {
				if (result.isFailure()) {
					if (IS_DEBUG) {
						Log.e(TAG,"Error purchasing: " + result);
					}
					if (IS_DEBUG) {
						Log.e(TAG,"Response code is: " + result.getResponse());
					}
					return;
				}
				if (!m_inventory.hasPurchase(purchase.getSignature())) {

				}
				// Caching the purchase under its SKU lets consumeReceipt find it later; the
				// receipt then goes to native code.
				m_inventory.addPurchase(purchase);
				processReceipt(purchase.getOriginalJson(), purchase.getSignature());
			}
		}
	};

	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		// Only logs the outcome; it holds no state and triggers nothing else.
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			if (IS_DEBUG) {
				Log.d(TAG,"Consumption finished. Purchase: " + purchase + ", result: " + result);
			}

			if (m_helper == null) return;

			// Handle the result of the consumption operation.
			if (result.isSuccess()) {
				if (IS_DEBUG) {
					Log.d(TAG,"Consuming completed");
				}
			}
			else {
				Log.e(TAG,"Error while consuming: " + result);
			}

			// End consumption flow.
			if (IS_DEBUG) {
				Log.d(TAG,"End consumption flow.");
			}
		}
	};

	/**
	 * Each request keeps its own SKU list and callback, so every caller gets its own reply; its
	 * m_skus field hides the outer one.
	 */
	private class GetInAppPurchases implements Runnable{
		List<String> m_skus;
		CallbackContext m_callbackContext;

		GetInAppPurchases(List<String> p_skus, CallbackContext p_callbackContext) {
			this.m_skus=p_skus;
			m_callbackContext = p_callbackContext;
		}

		public void run() {
			// If setup has not yet succeeded, setup is started again and the query runs from its
			// listener; otherwise the query runs at once.
			if (!m_IabHelperSetup) {

				m_helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
					public void onIabSetupFinished(IabResult result) {
						if (IS_DEBUG) {
							Log.d(TAG,"Setup finished.");
						}

						if (!result.isSuccess()) {
							// Oh noes, there was a problem.
							Log.e(TAG,"Problem setting up in-app billing: " + result);
							m_callbackContext.error("Problem setting up in-app billing: " + result);
							return;
						}
						// Have we been disposed of in the meantime? If so, quit.
						if (m_helper == null) {
							m_callbackContext.error("m_helper has been disposed");
							return;
						}

						if (IS_DEBUG) {
							Log.d(TAG,"Setup successful. Querying inventory.");
						}
						getInventoryList();
					}
				});
			}
			else {
				getInventoryList();
			}
		}

		/**
		 * For SKU gem the reply is
		 * {"gem":{"localisedDescription":…,"localisedTitle":…,"price":"0.99
		 * USD","productIdentifier":"gem"}}. The first SKU without details ends the request with an
		 * error and no success, though receipts for earlier SKUs may already have gone to native
		 * code.
		 */
		private void getInventoryList() {
			Inventory inv;
			try {
				inv = m_helper.queryInventory(true,m_skus);
			}
			catch (IabException ex)
			{ 
				m_callbackContext.error(ex.getResult().toString());
				return;
			}

			// Replaces the shared cache used by the purchase listener and consumeReceipt.
			m_inventory=inv;
			try {
				JSONObject jsonResponse = new JSONObject();
				for(int i=0;i<m_skus.size();++i) {
					SkuDetails details = m_inventory.getSkuDetails(m_skus.get(i));
					if(details == null ) {
						m_callbackContext.error("Couldn't find IAP with tag " + m_skus.get(i));
						return;
					}
					JSONObject inventoryItem = new JSONObject();
					inventoryItem.put("localisedDescription", details.getDescription());
					inventoryItem.put("localisedTitle", details.getTitle());
					// Without an active network the price is reported as "N/A" rather than the
					// stored price and currency.
					if (!isNetworkConnected()) {
						inventoryItem.put("price", "N/A");
					}
					else {
						inventoryItem.put("price", details.getPrice() + " " + details.getPriceCurrency());
					}
					inventoryItem.put("productIdentifier", details.getSku());
					jsonResponse.put(details.getSku(), inventoryItem);

					// Trigger processReceipt if we have already purchased this item and it's in our inventory
					if (m_inventory.hasDetails(m_skus.get(i))) {
						Purchase gemPurchase = m_inventory.getPurchase(m_skus.get(i));
						if (gemPurchase != null) {
							processReceipt(gemPurchase.getOriginalJson(), gemPurchase.getSignature());
						}
					}
				}

				if (IS_DEBUG) {
					Log.d(TAG,"GetIAPList Returning: "+jsonResponse.toString());
				}

				m_callbackContext.success(jsonResponse.toString());
			}
			catch (JSONException e) {
				m_callbackContext.error("Issue parsing JSON");
			}
		}
	}
	/**
	 * The argument is used as a SKU key into the cached inventory; if that SKU or its purchase is
	 * not cached nothing happens, and consume errors are only logged.
	 */
	public void consumeReceipt(String p_receiptId) {
		if (IS_DEBUG) {
			Log.d(TAG,"Going to consume the purchase: "+p_receiptId);
		}
		if (m_inventory.hasDetails(p_receiptId)) {
			if (IS_DEBUG) {
				Log.d(TAG,"Inventory has details");
			}
			Purchase gemPurchase = m_inventory.getPurchase(p_receiptId);
			if (gemPurchase != null) {
				if (IS_DEBUG) {
					Log.d(TAG,"Going to do the consume");
				}
				try {
					if (IS_DEBUG) {
						Log.d(TAG,"Line before the m_helper function call");
					}
					// The blocking consume call is used here, so mConsumeFinishedListener is not
					// invoked by this path.
					m_helper.consume(gemPurchase);
					if (IS_DEBUG) {
						Log.d(TAG,"Consume done!");
					}
				}
				catch (IabException exception) {
					Log.e(TAG, "Something went wrong with the purchase: " + exception);
				}
			}
		}
	}
}
