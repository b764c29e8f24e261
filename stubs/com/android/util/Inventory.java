// Stand-in for the store's billing service (not rebuilt here): the product details and owned
// purchases that a query answered, keyed by SKU.
package com.android.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    private final Map<String, SkuDetails> m_details = new HashMap<String, SkuDetails>();
    private final Map<String, Purchase> m_purchases = new HashMap<String, Purchase>();

    public SkuDetails getSkuDetails(String sku) { return m_details.get(sku); }
    public boolean hasDetails(String sku) { return m_details.containsKey(sku); }
    public Purchase getPurchase(String sku) { return m_purchases.get(sku); }
    public boolean hasPurchase(String sku) { return m_purchases.containsKey(sku); }
    public void addPurchase(Purchase purchase) { m_purchases.put(purchase.getSku(), purchase); }

    void addSkuDetails(SkuDetails details) { m_details.put(details.getSku(), details); }
}
