// Stand-in for the Google Play billing helper's inventory (billing service, not rebuilt here).
package com.example.android.trivialdrivesample.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    final Map<String, SkuDetails> skus = new HashMap<>();
    final Map<String, Purchase> purchases = new HashMap<>();

    public SkuDetails getSkuDetails(String sku) { return skus.get(sku); }
    public Purchase getPurchase(String sku) { return purchases.get(sku); }
}
