/*
 * Parses a purchase's JSON once, keeping the raw JSON and signature together with the order id and
 * token read from it.
 */
package com.velvonex.sdk.utils.google.pay;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Google Play purchase as the payment server verifies it: its JSON and signature.
 */
public class VelvonexPurchase {
    private String originalJson;
    private String signature;
    private String orderId;
    private String purchaseToken;

    public VelvonexPurchase(String originalJson, String signature) throws JSONException {
        // Invalid JSON throws here, before any field is set.
        JSONObject json = new JSONObject(originalJson);
        this.originalJson = originalJson;
        this.signature = signature;
        // A missing orderId does not throw, but a missing purchaseToken throws JSONException.
        this.orderId = json.optString("orderId");
        this.purchaseToken = json.getString("purchaseToken");
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
