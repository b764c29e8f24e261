// Stand-in for the store's billing service (not rebuilt here). Its products come from
// catalogue.csv beside this file. It answers unpaid: a purchase ends in a failure and nothing is
// owned, unless a test's own call to markPaid has paid for that SKU.
package com.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Plays the store's billing helper in memory: startSetup answers success at once, queryInventory
 * gives catalogue details for only the SKUs asked for plus every owned purchase, and
 * launchPurchaseFlow opens the purchase screen, whose result handleActivityResult settles. A
 * Purchase is made only when the result is RESULT_OK and markPaid was called for that SKU; consume
 * removes an owned purchase so it can be bought again.
 */
public class IabHelper {
    public static final int RESPONSE_OK = 0;
    public static final int RESPONSE_NOT_PAID = 1;
    public static final int RESPONSE_ITEM_ALREADY_OWNED = 7;
    public static final int RESPONSE_ITEM_NOT_OWNED = 8;
    /** The store's purchase screen, started for the purchase flow's request code. */
    public static final String ACTION_PURCHASE = "com.android.util.action.PURCHASE";
    public static final String EXTRA_SKU = "sku";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Map<String, SkuDetails> m_catalogue = readCatalogue();
    private final Set<String> m_paid = new HashSet<String>();
    private final Map<String, Purchase> m_owned = new HashMap<String, Purchase>();
    private int m_orders = 0;

    private boolean m_debugLog = false;
    private String m_debugTag = "IabHelper";

    private int m_requestCode;
    private String m_purchasingSku;
    private String m_payload;
    private OnIabPurchaseFinishedListener m_purchaseListener;

    /**
     * The context and key are ignored, so no purchase is checked against the key, unlike the
     * library helper, which verifies purchase signatures with it.
     */
    public IabHelper(Context context, String publicKey) {
    }

    /** Only a test calls this: the next purchase of this SKU is paid for. */
    public void markPaid(String sku) {
        m_paid.add(sku);
    }

    public void enableDebugLogging(boolean enable, String tag) {
        m_debugLog = enable;
        m_debugTag = tag;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(RESPONSE_OK, "Setup successful."));
    }

    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
        Inventory inventory = new Inventory();
        if (querySkuDetails && moreSkus != null) {
            for (String sku : moreSkus) {
                if (m_catalogue.containsKey(sku)) {
                    inventory.addSkuDetails(m_catalogue.get(sku));
                }
            }
        }
        for (Purchase purchase : m_owned.values()) {
            inventory.addPurchase(purchase);
        }
        return inventory;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        logDebug("Purchase flow for " + sku);
        if (m_owned.containsKey(sku)) {
            listener.onIabPurchaseFinished(new IabResult(RESPONSE_ITEM_ALREADY_OWNED, "Item already owned: " + sku), m_owned.get(sku));
            return;
        }
        m_requestCode = requestCode;
        m_purchasingSku = sku;
        m_payload = extraData;
        m_purchaseListener = listener;
        act.startActivityForResult(new Intent(ACTION_PURCHASE).putExtra(EXTRA_SKU, sku), requestCode);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (m_purchaseListener == null || requestCode != m_requestCode) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = m_purchaseListener;
        m_purchaseListener = null;
        if (resultCode != Activity.RESULT_OK || !m_paid.remove(m_purchasingSku)) {
            logDebug("Not paid: " + m_purchasingSku);
            listener.onIabPurchaseFinished(new IabResult(RESPONSE_NOT_PAID, "Not paid: " + m_purchasingSku), null);
            return true;
        }
        Purchase purchase = new Purchase(m_purchasingSku, "order-" + (++m_orders), m_payload);
        m_owned.put(m_purchasingSku, purchase);
        listener.onIabPurchaseFinished(new IabResult(RESPONSE_OK, "Purchase successful."), purchase);
        return true;
    }

    public void consume(Purchase purchase) throws IabException {
        if (m_owned.remove(purchase.getSku()) == null) {
            throw new IabException(RESPONSE_ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku());
        }
        logDebug("Consumed " + purchase.getSku());
    }

    private void logDebug(String message) {
        if (m_debugLog) {
            Log.d(m_debugTag, message);
        }
    }

    private static Map<String, SkuDetails> readCatalogue() {
        Map<String, SkuDetails> catalogue = new HashMap<String, SkuDetails>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                IabHelper.class.getResourceAsStream("catalogue.csv"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // sku,title,description,price,currency
                String[] fields = line.split(",");
                catalogue.put(fields[0], new SkuDetails(fields[0], fields[1], fields[2], fields[3], fields[4]));
            }
        } catch (IOException e) {
            throw new IllegalStateException("Could not read the store's catalogue", e);
        }
        return catalogue;
    }
}
