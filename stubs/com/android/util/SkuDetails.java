// Stand-in for the store's billing service (not rebuilt here): one product of the store's catalogue
// (catalogue.csv beside this file).
package com.android.util;

public class SkuDetails {
    private final String m_sku, m_title, m_description, m_price, m_priceCurrency;

    SkuDetails(String sku, String title, String description, String price, String priceCurrency) {
        m_sku = sku;
        m_title = title;
        m_description = description;
        m_price = price;
        m_priceCurrency = priceCurrency;
    }

    public String getSku() { return m_sku; }
    public String getTitle() { return m_title; }
    public String getDescription() { return m_description; }
    public String getPrice() { return m_price; }
    public String getPriceCurrency() { return m_priceCurrency; }
}
