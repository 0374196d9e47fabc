// Stand-in for Google Play's in-app billing helper's Purchase: read from the purchase data JSON
// that the store hands back, which is kept exactly as given.
package com.calrelia.alice;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String originalJson;
    private final String orderId;
    private final String sku;
    private final long purchaseTime;
    private final String developerPayload;

    public Purchase(String json) throws JSONException {
        JSONObject data = new JSONObject(json);
        originalJson = json;
        orderId = data.optString("orderId");
        sku = data.optString("productId");
        purchaseTime = data.optLong("purchaseTime");
        developerPayload = data.optString("developerPayload");
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSku() {
        return sku;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getOriginalJson() {
        return originalJson;
    }
}
