package com.velvonex.sdk.iapi.pay;

import android.content.Context;

import com.velvonex.sdk.bean.PayInfo;
import com.velvonex.sdk.http.Model;
import com.velvonex.sdk.iapi.callback.ApiCallBack;
import com.velvonex.sdk.iapi.callback.PayResult;

/**
 * The SDK's side of a payment: the payment server's calls, which call back on the main thread,
 * and the omit order kept on the device.
 */
public interface IPayAction {

    /**
     * Builds the request body shared by the order, channel and confirm calls from the game's
     * PayInfo.
     */
    Model createOrderParams(PayInfo payInfo);

    /**
     * 208 with {"channel_product_id"}, or 202 with a message.
     */
    void getPayChannelProductId(Context context, Model model, ApiCallBack<PayResult> callback);

    /**
     * 203 with {"order":{"order_sn"}}, or 202 with a message.
     */
    void getOrderInfo(Model model, ApiCallBack<PayResult> callback);

    /**
     * 205 with the confirmed order, 206 with the order when its parameters are wrong, or 202 with
     * a message when the purchase does not verify.
     */
    void confirmOrderInfo(Model model, ApiCallBack<PayResult> callback);

    /**
     * 0 with the order's PayInfo, or another code when the order is unknown.
     */
    void getRepairOrderInfo(String orderSn, ApiCallBack<PayInfo> callback);

    /**
     * Takes no callback, so the caller never learns whether the server accepted the data.
     */
    void sendInAppPurchaseData(String purchaseData);

    /**
     * Each observer gets 200 with the paid order.
     */
    void registerPaySuccessObserver(ApiCallBack<PayInfo> observer);

    /**
     * Calls every registered observer, in the order they registered.
     */
    void notifyObserverPaySuccess(PayInfo payInfo);

    /**
     * One omit order per platform code; saving again replaces the earlier one.
     */
    void saveOmitOrder(int platform, String orderJson);

    boolean hasOmitOrder(int platform);

    String getOmitOrder(int platform);

    void clearOmitOrder(int platform);
}
