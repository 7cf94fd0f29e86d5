package com.velvonex.sdk.iapi.pay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.velvonex.sdk.bean.MidasInfo;
import com.velvonex.sdk.bean.PayInfo;
import com.velvonex.sdk.iapi.callback.ApiCallBack;
import com.velvonex.sdk.iapi.callback.PayResult;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * A payment channel's plug-in.
 */
public interface IPay {

    void init(Activity activity, MidasInfo midasInfo, ApiCallBack<String> initCallback);

    void getMarketInfo(MidasInfo midasInfo, ApiCallBack<String> marketCallback);

    /**
     * The handler receives each pay result's status code as arg1.
     */
    void setUIHandler(Handler handler);

    /**
     * Results come back through callback; set the UI handler before paying if its status codes are
     * wanted.
     */
    void pay(Context context, PayInfo payInfo, ApiCallBack<PayResult> callback);

    void getSkuDetails(Context context, List<String> skuList, ApiCallBack<Map<String, JSONObject>> queryCallback);

    void queryPreRecord(Context context, ApiCallBack<PayResult> callback);

    int getRequestCode();

    /**
     * The code under which this channel's omit order is saved.
     */
    int getPlatformCode();

    /**
     * Tells whether a result with this request code belongs to this channel and should be passed
     * to onActivityResult.
     */
    boolean isHandleActivityResult(int requestCode);

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
