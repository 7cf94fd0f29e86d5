/*
 * Immutable pair of a response's data object and message, as PayAction builds them for each server
 * call.
 */
package com.velvonex.sdk.iapi.callback;

import org.json.JSONObject;

public class PayResult {
    private final JSONObject payInfo;
    private final String message;

    public PayResult(JSONObject payInfo, String message) {
        this.payInfo = payInfo;
        this.message = message;
    }

    public JSONObject getPayInfo() {
        return payInfo;
    }

    public String getMessage() {
        return message;
    }
}
