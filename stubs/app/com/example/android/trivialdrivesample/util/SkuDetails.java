// Stand-in for the Google Play billing helper's product details (billing service, not rebuilt here).
package com.example.android.trivialdrivesample.util;

public class SkuDetails {
    private final String sku;

    /**
     * Holds only the sku, whereas the real class parses price and title from JSON.
     */
    public SkuDetails(String sku) { this.sku = sku; }

    public String getSku() { return sku; }
}
