// Stand-in for the Play billing client's item details (see BillingClient).
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;
    private final String description;
    private final String price;

    /**
     * Built from plain fields here, while the real class parses the item's JSON.
     */
    SkuDetails(String sku, String description, String price) {
        this.sku = sku;
        this.description = description;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public String getDescription() {
        return description;
    }

    public String getPrice() {
        return price;
    }
}
