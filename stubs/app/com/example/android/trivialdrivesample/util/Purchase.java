// Stand-in for the Google Play billing helper's purchase (billing service, not rebuilt here).
package com.example.android.trivialdrivesample.util;

import org.json.JSONObject;

public class Purchase {
    private final String orderId, sku, developerPayload, originalJson;

    public Purchase(String orderId, String sku, String developerPayload) {
        this.orderId = orderId;
        this.sku = sku;
        this.developerPayload = developerPayload;
        // Builds its JSON from the arguments, whereas the real class parses the JSON that Play
        // returns.
        JSONObject json = new JSONObject();
        try {
            json.put("orderId", orderId).put("productId", sku).put("developerPayload", developerPayload)
                    .put("purchaseTime", System.currentTimeMillis());
        } catch (Exception ignored) {
        }
        this.originalJson = json.toString();
    }

    public String getOrderId() { return orderId; }
    public String getSku() { return sku; }
    public String getDeveloperPayload() { return developerPayload; }
    public String getOriginalJson() { return originalJson; }
}
