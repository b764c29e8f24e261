// Stand-in for the store's billing service (not rebuilt here): an owned product. The stand-in store
// holds no signing key, so its receipts are unsigned (empty signature).
package com.android.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String m_sku;
    private final String m_originalJson;

    Purchase(String sku, String orderId, String payload) {
        m_sku = sku;
        JSONObject json = new JSONObject();
        try {
            json.put("orderId", orderId);
            json.put("productId", sku);
            json.put("developerPayload", payload);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        m_originalJson = json.toString();
    }

    public String getSku() { return m_sku; }
    public String getOriginalJson() { return m_originalJson; }
    public String getSignature() { return ""; }
}
