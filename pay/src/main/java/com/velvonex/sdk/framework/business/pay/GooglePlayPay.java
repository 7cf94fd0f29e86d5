/*
 * Runs an in-app purchase through the Play Billing client and the SDK server. pay connects, asks
 * the server for the Play product id, and retries any saved unconfirmed order or owned but
 * unconsumed purchase. Otherwise it creates a server order and launches the billing flow.
 * Purchases come back through onPurchasesUpdated into checkResponseOrderStatus and then
 * confirmOrder, whose shared confirmApiCallback either consumes the purchase, saves the order for
 * a later retry, or reports failure. User-visible outcomes go through notifyPayResult, which shows
 * a result dialog and, when its countdown ends, calls the game callback, clears the "ispaying"
 * preference and posts the status to the UI handler. queryPreRecord and getSkuDetails open their
 * own connections on the same client and close it through dispose.
 */
package com.velvonex.sdk.framework.business.pay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.velvonex.googleiap.R;
import com.velvonex.sdk.bean.MidasInfo;
import com.velvonex.sdk.bean.PayInfo;
import com.velvonex.sdk.configuration.ActionClassConfiguration;
import com.velvonex.sdk.http.Model;
import com.velvonex.sdk.iapi.callback.ApiCallBack;
import com.velvonex.sdk.iapi.callback.PayResult;
import com.velvonex.sdk.iapi.pay.IPay;
import com.velvonex.sdk.iapi.pay.IPayAction;
import com.velvonex.sdk.logic.AccountManager;
import com.velvonex.sdk.utils.Log;
import com.velvonex.sdk.utils.SPUtil;
import com.velvonex.sdk.utils.ToastUtil;
import com.velvonex.sdk.utils.google.pay.VelvonexPurchase;
import com.velvonex.sdk.widget.DialogHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlayPay implements IPay, PurchasesUpdatedListener {
    /**
     * Created lazily by pay, getSkuDetails or queryPreRecord with this object as the purchase
     * listener, then reused; dispose ends and nulls it only when it is ready.
     */
    private BillingClient billingClient;
    //回调开发者
    private ApiCallBack<PayResult> gameApiCallback;
    //记录订单
    private PayInfo mPayParams;
    /**
     * mPayInfo is the request passed to pay. mPayParams is the order actually being confirmed:
     * mPayInfo itself, a repair order from the server, or one restored from the pending map.
     */
    private PayInfo mPayInfo;
    /**
     * Filled from the server's channel_product_id. It is matched against each owned purchase's sku
     * and sent as the only sku in the detail query.
     */
    private String mGoogleProductId = "";
    //请求常量
    public static final int REQUEST_CODE = 10000;
    /**
     * Last pending and purchased tokens seen by checkResponseOrderStatus, so a repeated update for
     * the same token is not handled twice.
     */
    private String googlePendingToken;
    private String googlePurchasedToken;
    /**
     * Play order id mapped to the JSON of mPayParams at the moment that purchase went pending, so
     * a later completion confirms the right order and shows a notification after consumption.
     */
    private Map<String, String> googlePayPendingMap;
    private IPayAction mPayAction;
    private Context mContext;
    /**
     * Timestamps for 1500 ms debounce windows; queryPayTime is also written to preferences, so its
     * window holds across new instances.
     */
    private long queryPayTime = 0;
    private long lockTime = 0;
    private long consumeTime = 0;

    @Override
    public void setUIHandler(Handler handler) {
        // After each result dialog ends, this handler gets a Message whose arg1 is the status
        // code.
        this.handler = handler;
    }

    private Handler handler;

    @Override
    public void pay(Context context, PayInfo payInfo, ApiCallBack<PayResult> callback) {
        // The context is later cast to Activity in launchBillingFlow, so pay needs an Activity
        // context for the purchase to start.
        mContext = context;
        gameApiCallback = callback;
        mPayInfo = payInfo;
        mPayAction = ActionClassConfiguration.newInstance().getPayAction(mContext);
        initGooglePay();
    }

    private void initGooglePay() {
        // An existing client is reused and only reconnected.
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(mContext)
                    .enablePendingPurchases()
                    .setListener(this)
                    .build();
        }
        // On OK, the "ispaying" flag in the "velvonex_file" preferences is set, which makes
        // queryPreRecord skip its own check while a payment runs. A setup code other than OK, or a
        // disconnect, reports 202.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    SPUtil.saveToSharedPreferences(mContext, "ispaying", true, "velvonex_file");
                    Log.d("GooglePlayPay startConnection success");
                   getGoogleProductId();
                } else {
                    notifyPayResult(202, mContext.getString(R.string.velvonex_pay_fail));
                    Log.e(" Billing API version is not supported for the type requested");
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.e("GooglePlayPay onBillingServiceDisconnected");
                notifyPayResult(202, mContext.getString(R.string.velvonex_pay_fail));
            }
        });
    }

    private void getGoogleProductId() {
        Log.d("getGoogleProductId");
        // Only status 208 carries the product id, under the "channel_product_id" key of the pay
        // info. A missing key throws, clears "ispaying" and reports the exception message as 202.
        Model model = mPayAction.createOrderParams(mPayInfo);
        mPayAction.getPayChannelProductId(mContext,model, new ApiCallBack<PayResult>() {
            @Override
            public void onFinished(int statusCode, PayResult bean) {
                //获取channel_product_id
                if (statusCode == 208) {
                    try {
                        mGoogleProductId = bean.getPayInfo().getString("channel_product_id");
                        checkOmitOrder();
                    } catch (Exception e) {
                        SPUtil.saveToSharedPreferences(mContext, "ispaying", false, "velvonex_file");
                        e.printStackTrace();
                        notifyPayResult(202, e.getMessage());
                    }
                } else {
                    //理论上不会走到这里
                    notifyPayResult(202, bean.getMessage());
                }
            }
        });
    }

    //查询漏单
    private void checkOmitOrder() {
        Log.d("checkOmitOrder");
        // A saved unconfirmed order for this platform code is retried before anything else.
        // mPayParams is pointed at mPayInfo so that confirmOmitOrder overwrites its fields with
        // the saved order's values.
        if (mPayAction.hasOmitOrder(getPlatformCode())) {
            mPayParams = mPayInfo;
            confirmOmitOrder(mPayAction.getOmitOrder(getPlatformCode()));
        } else {
            //再查询是否有未消耗订单
            queryUnConsumed();
        }
    }

    //查询已经购买未消耗的订单(主要是防止掉单)
    private void queryUnConsumed() {
        Log.d("queryUnConsumed");
        try {
            // Only a purchase whose sku matches mGoogleProductId stops the scan. PURCHASED goes to
            // repair and UNSPECIFIED_STATE fails. PENDING or other skus fall through to creating a
            // new order with empty channel data, as do errors.
            Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && result != null) {
                List<Purchase> purchaseList = result.getPurchasesList();
                if (purchaseList != null && !purchaseList.isEmpty()) {
                    for (Purchase purchase : purchaseList) {
                        if (purchase.getSku().equals(mGoogleProductId)) {
                            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                //需要此订单已返回过防掉单
                                getRepairOrderInfo(purchase);
                                return;
                            } else if (purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE) {
                                notifyPayResult(202, mContext.getString(R.string.velvonex_pay_fail));
                                return;
                            }
                        }
                    }
                }
            }
            getVelvonexOrderId("");
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("queryUnConsumed:" + e.getMessage());
            getVelvonexOrderId("");
        }
    }

    private void getRepairOrderInfo(final Purchase purchase) {
        DialogHelper.showProgressDialog(mContext, R.string.velvonex_remedy_order_process);
        // The profile id on a purchase is the server order number set in launchBillingFlow. When
        // present, that order is fetched, and status 0 confirms it with the purchase attached.
        // Otherwise a fresh server order is created and the encoded purchase is passed along as
        // channel data.
        if (purchase.getAccountIdentifiers() != null && !TextUtils.isEmpty(purchase.getAccountIdentifiers().getObfuscatedProfileId())) {

            mPayAction.getRepairOrderInfo(purchase.getAccountIdentifiers().getObfuscatedProfileId(), new ApiCallBack<PayInfo>() {
                @Override
                public void onFinished(int statusCode, PayInfo bean) {
                    if (statusCode == 0) {
                        //防掉单orderId存在
                        mPayParams = bean;
                        Model model = mPayAction.createOrderParams(mPayParams);
                        //拿到channel_data请求
                        model.getChannel_product().setChannel_data(encodeGooglePurchase(purchase));
                        confirmOrder(model);
                    } else {
                        getVelvonexOrderId(encodeGooglePurchase(purchase));
                    }
                }
            });

        } else {
            getVelvonexOrderId(encodeGooglePurchase(purchase));
        }
    }

    private void getVelvonexOrderId(final String channelData) {
        Log.d("getVelvonexOrderId");
        DialogHelper.showProgressDialog(mContext, R.string.velvonex_get_order_info_process);
        // The order is built from mPayInfo, never from mPayParams. Status 203 carries
        // order.order_sn, which becomes the order number on mPayInfo. Status 202 is reported, and
        // any other status is ignored here.
        Model model = mPayAction.createOrderParams(mPayInfo);
        mPayAction.getOrderInfo(model, new ApiCallBack<PayResult>() {
            @Override
            public void onFinished(int statusCode, PayResult bean) {

                if (statusCode == 203) {
                    try {
                        mPayInfo.setVelvonexOrderId(bean.getPayInfo().getJSONObject("order").getString("order_sn"));
                        mPayParams = mPayInfo;
                        //channelData不为空
                        if (!TextUtils.isEmpty(channelData)) {
                            Model model = mPayAction.createOrderParams(mPayParams);
                            //拿到channel_data请求
                            model.getChannel_product().setChannel_data(channelData);
                            confirmOrder(model);
                        } else {
                            getGoogleSkuDetail( );
                        }
                    } catch (Exception e) {
                        notifyPayResult(202, e.getMessage());
                    }
                    //下单失败不走第三方
                } else if (statusCode == 202) {
                    notifyPayResult(statusCode, bean.getMessage());
                }

            }
        });
    }

    /**
     * Asks only for mGoogleProductId and launches the first returned detail. An error code or
     * empty list reports an unknown error, and a missing client reports a retry message.
     */
    public void getGoogleSkuDetail( ) {
        Log.d("getGoogleSkuDetail");
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        final List<String> skuList = new ArrayList<>();
        skuList.add(mGoogleProductId);
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        if (billingClient != null) {
            billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult skuDetailsResult, List<SkuDetails> skuDetailsList) {
                    if (skuDetailsResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null && !skuDetailsList.isEmpty()) {
                        //获取第一个Sku即可
                        SkuDetails skuDetails = skuDetailsList.get(0);
                        launchBillingFlow(skuDetails);
                    } else {
                        notifyPayResult(202, mContext.getString(R.string.velvonex_unknown_error));
                    }
                }
            });
        } else {
            notifyPayResult(202, mContext.getString(R.string.velvonex_pay_fail_again));
        }
    }

    public  void launchBillingFlow(SkuDetails skuDetails) {
        Log.d("launchBillingFlow");
        try {
            DialogHelper.hideProgressDialog();
            // The account id is the current user's uid and the profile id is the server order
            // number, which getRepairOrderInfo later reads back from an unconsumed purchase.
            // mPayParams must already hold that number, set by getVelvonexOrderId.
            final BillingFlowParams purchaseParams = BillingFlowParams.newBuilder().setObfuscatedAccountId(AccountManager.newInstance().getUser().getUid()).setObfuscatedProfileId(mPayParams.getVelvonexOrderId()).setSkuDetails(skuDetails).build();

            // A non-Activity context throws ClassCastException here, which is caught and reported
            // as 202. A non-OK launch reports the unknown-error text with the response code
            // appended, e.g. code 7 yields the text followed by "7". A successful launch's outcome
            // arrives later in onPurchasesUpdated.
            final BillingResult billingResult = billingClient.launchBillingFlow((Activity) mContext, purchaseParams);
            final int responseCode = billingResult.getResponseCode();
            if (responseCode != BillingClient.BillingResponseCode.OK) {
                notifyPayResult(202, mContext.getString(R.string.velvonex_unknown_error) + responseCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("launchBillingFlow:" + e.getMessage());
            notifyPayResult(202, mContext.getString(R.string.velvonex_pay_fail_again));
        }


    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Calls within 1500 ms of the last accepted call are dropped entirely. E.g. accepted at
        // t=10000, a call at 11200 is ignored and one at 11600 is handled and becomes the new
        // reference.
        if (System.currentTimeMillis() - lockTime < 1500) {
            Log.d("lockTime out");
            return;
        } else {
            lockTime = System.currentTimeMillis();
        }
        Log.d("onPurchasesUpdated:" + billingResult.getResponseCode());
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // Only the first purchase of the list is checked. OK with no purchases clears
            // "ispaying" without a dialog or callback.
            if (purchases != null && purchases.size() > 0) {
                checkResponseOrderStatus(purchases.get(0));
            } else {
                SPUtil.saveToSharedPreferences(mContext, "ispaying", false, "velvonex_file");
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            //用户取消
            notifyPayResult(201, mContext.getString(R.string.velvonex_pay_cancel));
        } else {
            //其他情况直接提示支付失败
            notifyPayResult(202, mContext.getString(R.string.velvonex_pay_fail));
        }
    }

    /**
     * 检查支付订单状态
     *
     * @param response
     */
    private synchronized void checkResponseOrderStatus(Purchase response) {
        // The method is synchronized so two updates cannot interleave the token checks and the
        // pending-map writes.
        try {

            final int purchaseState = response.getPurchaseState();
            final String orderID = response.getOrderId();
            String purchaseToken = response.getPurchaseToken();

            switch (purchaseState) {
                case Purchase.PurchaseState.PURCHASED:
                    // A purchase is confirmed once per token. If the same Play order went pending
                    // earlier, its stored order replaces mPayParams, so confirmation uses the
                    // order the user started. The original JSON is sent to the server right after
                    // the confirm request, without waiting for its result.
                    if (!purchaseToken.equals(googlePurchasedToken)) {
                        //首先要确定为一个订单
                        googlePurchasedToken = purchaseToken;
                        //有pending且是挂起打开界面
                        if (googlePayPendingMap != null && googlePayPendingMap.containsKey(orderID)) {
                            final String payParams = googlePayPendingMap.get(orderID);
                            mPayParams = new Gson().fromJson(payParams, PayInfo.class);
                        }
                        Model model = mPayAction.createOrderParams(mPayParams);
                        //拿到channel_data请求
                        model.getChannel_product().setChannel_data(encodeGooglePurchase(response));
                        confirmOrder(model);
                        //发送谷歌数据到服务器
                        mPayAction.sendInAppPurchaseData(response.getOriginalJson());
                    }

                    break;
                case Purchase.PurchaseState.PENDING:
                    // The first pending update per token saves the current mPayParams under the
                    // Play order id and reports 213. The PURCHASED branch reads it back when the
                    // purchase completes.
                    if (!purchaseToken.equals(googlePendingToken)) {
                        //首先要确定为一个订单
                        googlePendingToken = purchaseToken;
                        if (googlePayPendingMap == null) {
                            googlePayPendingMap = new HashMap<>();
                        }
                        googlePayPendingMap.put(orderID, new Gson().toJson(mPayParams));
                        //提示挂起成功
                        notifyPayResult(213, mContext.getString(R.string.velvonex_pay_pending));
                    }
                    break;
                case Purchase.PurchaseState.UNSPECIFIED_STATE:
                default:
                    notifyPayResult(202, mContext.getString(R.string.velvonex_pay_fail));
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
            notifyPayResult(202, mContext.getString(R.string.velvonex_pay_fail_tip));
        }

    }

    @Override
    public boolean isHandleActivityResult(int requestCode) {
        // The code is compared against REQUEST_CODE 10000. onActivityResult does nothing because
        // purchase results arrive through onPurchasesUpdated.
        return requestCode == REQUEST_CODE;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    private void consumerGoods(VelvonexPurchase jhPurchase) {
        // A second consume within 1500 ms of the last accepted one is dropped with no result
        // reported.
        if (System.currentTimeMillis() - consumeTime < 1500) {
            Log.d("consumer time out");
            return;
        } else {
            consumeTime = System.currentTimeMillis();
        }
        Log.d("consumerGoods");
        // The token comes from the purchase the server echoed back in channel data, not from the
        // listener's own purchase object.
        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(jhPurchase.getPurchaseToken())
                .build();
        if (billingClient != null) {
            billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                    // On success the saved unconfirmed order is cleared, 200 is reported and
                    // observers get mPayParams. For a purchase that had been pending, its map
                    // entry is removed and a system notification names the product. Failure
                    // reports the billing debug message as 202.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        if (mPayAction.hasOmitOrder(getPlatformCode())) {
                            mPayAction.clearOmitOrder(getPlatformCode());
                        }
                        //消耗成功隐藏购买界面
                        notifyPayResult(200, "");
                        //通知支付成功
                        mPayAction.notifyObserverPaySuccess(mPayParams);
                        //发送pending成功通知
                        if (googlePayPendingMap != null && googlePayPendingMap.containsKey(jhPurchase.getOrderId())) {
                            //挂起成功 那么就发送通知
                            googlePayPendingMap.remove(jhPurchase.getOrderId());
                            ToastUtil.showNotification(mContext, mContext.getString(R.string.velvonex_pay_success), jhPurchase.getOrderId(), mPayParams.getProductName() + mContext.getString(R.string.velvonex_pay_success));
                        }

                    } else {
                        //消耗失败
                        notifyPayResult(202, billingResult.getDebugMessage());
                    }
                }
            });
        } else {
            notifyPayResult(202, mContext.getString(R.string.velvonex_pay_fail_tip));
        }
    }

    /**
     * 漏单
     *
     * @param orderJson
     */
    private void confirmOmitOrder(String orderJson) {
        // orderJson is the Model saved by confirmApiCallback for status 206. Its fields are copied
        // into mPayParams, which must be non-null; checkOmitOrder sets it first. The saved model
        // is then sent unchanged, so its channel data is what the server returned earlier.
        Log.d("confirmOmitOrder:" + orderJson);

        try {

            DialogHelper.showProgressDialog(mContext, R.string.velvonex_remedy_order_process);
            //必须使用漏单补充的订单
            Gson gson = new GsonBuilder().disableHtmlEscaping().create();
            Model model = gson.fromJson(orderJson, Model.class);
            if (mPayAction == null) {
                mPayAction = ActionClassConfiguration.newInstance().getPayAction(mContext);
            }
            //赋值订单参数
            mPayParams.setVelvonexOrderId(model.getOrder().getOrder_sn());
            mPayParams.setCount(model.getGame_product().getProduct_count());
            mPayParams.setProductName(model.getGame_product().getProduct_name());
            mPayParams.setVelvonexProductId(model.getGame_product().getProduct_id());
            mPayParams.setOrderId(model.getGame_product().getOut_trade_no());
            mPayParams.setAmount(model.getGame_product().getCurrency_amount());
            mPayAction.confirmOrderInfo(model, confirmApiCallback);
        } catch (Exception e) {
            // On a parse failure the saved order is discarded and "ispaying" cleared, with no
            // dialog or game callback.
            DialogHelper.hideProgressDialog();
            //解析错误，清除漏单
            mPayAction.clearOmitOrder(getPlatformCode());
            SPUtil.saveToSharedPreferences(mContext, "ispaying", false, "velvonex_file");
        }
    }

    //确认订单
    private void confirmOrder(Model model) {
        Log.d("confirmOrder:" + model.toString());
        try {
            DialogHelper.showProgressDialog(mContext, R.string.velvonex_confirm_order_process);
            // mPayAction is obtained here when no earlier step set it, since confirmation can
            // start from purchase updates rather than from pay.
            if (mPayAction == null) {
                mPayAction = ActionClassConfiguration.newInstance().getPayAction(mContext);
            }
            mPayAction.confirmOrderInfo(model, confirmApiCallback);
        } catch (Exception e) {
            e.printStackTrace();
            notifyPayResult(202, mContext.getString(R.string.velvonex_pay_fail_tip));
        }

    }


    @Override
    public int getRequestCode() {
        return REQUEST_CODE;
    }

    @Override
    public int getPlatformCode() {
        // This platform code keys the saving, reading and clearing of unconfirmed orders through
        // mPayAction.
        return 8;
    }

    @Override
    public void init(Activity activity, MidasInfo midasInfo, ApiCallBack<String> initCallback) {

    }

    @Override
    public void getMarketInfo(MidasInfo midasInfo, ApiCallBack<String> marketCallback) {
    }

    //获取SKU详情回调
    @Override
    public void getSkuDetails(Context context, List<String> skuList, ApiCallBack<Map<String, JSONObject>> queryCallback) {
        // Opens its own connection and maps each returned sku to its raw JSON. Status 0 carries
        // the map, and 1 carries an empty map on any error or empty result. A setup code other
        // than OK produces no callback.
        mContext = context;
        //初始化
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(context)
                    .enablePendingPurchases()
                    .setListener(this)
                    .build();
        }
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d("GooglePlayPay initGooglePay onIabSetupFinished success");
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                    if (billingClient != null) {
                        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(BillingResult skuDetailsResult, List<SkuDetails> skuDetailsList) {
                                try {
                                    if (skuDetailsResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null && !skuDetailsList.isEmpty()) {
                                        Log.d("getSkuDetails is OK " +
                                                skuDetailsList.size());
                                        Map<String, JSONObject> response = new HashMap<>();
                                        for (SkuDetails skuDetails : skuDetailsList) {
                                            response.put(skuDetails.getSku(), new JSONObject(skuDetails.getOriginalJson()));
                                        }
                                        callSkuDetailsResultBack(0, response, queryCallback);
                                    } else {
                                        Log.d("getSkuDetails is 0");
                                        callSkuDetailsResultBack(1, null, queryCallback);

                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Log.e("querySkuDetailsAsync is error " + e.getMessage());
                                    callSkuDetailsResultBack(1, null, queryCallback);
                                }

                            }
                        });
                    } else {
                        callSkuDetailsResultBack(1, null, queryCallback);
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.e("GooglePlayPay initGooglePay onIabSetupFinished error，onBillingServiceDisconnected");

                callSkuDetailsResultBack(1, null, queryCallback);
            }
        });
    }

    @Override
    public void queryPreRecord(final Context context, final ApiCallBack<PayResult> callback) {
        mContext = context;
        Log.d("queryPreRecord");
        // While a payment has "ispaying" set, the check is skipped entirely and the callback is
        // neither stored nor called.
        if (SPUtil.getBooleanFromSharedPreferences(mContext, "ispaying", "velvonex_file")) {
            Log.d("GooglePlayPay is isPaying");
            return;
        }
        gameApiCallback = callback;
        //初始化
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(mContext)
                    .enablePendingPurchases()
                    .setListener(this)
                    .build();
        }
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d("onBillingSetupFinished");
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    queryAllInventor();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.e("GooglePlayPay initGooglePay onIabSetupFinished error，onBillingServiceDisconnected");
            }
        });

    }

    private void queryAllInventor() {
        try {
            // The first PURCHASED purchase of any sku is reported as 321, with a PayResult built
            // from an empty JSON object and the sku, and the connection stays open. With no such
            // purchase the client is disposed.
            Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && result != null) {
                List<Purchase> purchaseList = result.getPurchasesList();
                if (purchaseList != null && !purchaseList.isEmpty()) {
                    for (Purchase purchase : purchaseList) {
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            String sku = purchase.getSku();
                            queryPayTime = SPUtil.getLongFromSharedPreferences(mContext, "queryPayTime", "velvonex_file");
                            Log.d("onQueryInventoryFinished" + (System.currentTimeMillis() - queryPayTime));
                            // Persisted debounce, e.g. stored 5000 and now 6000 gives 1000 < 1500,
                            // so the method returns with no callback and no dispose.
                            if (System.currentTimeMillis() - queryPayTime < 1500) {
                                Log.d("twice click last than 1.5 second");
                                return;
                            } else {
                                queryPayTime = System.currentTimeMillis();
                                SPUtil.saveToSharedPreferences(mContext, "queryPayTime", queryPayTime, "velvonex_file");
                            }
                            Log.d("GooglePlayPay queryAllInventor hasPurchase －－－" +
                                    sku);
                            gameApiCallback.onFinished(321, new PayResult(new JSONObject(), sku));
                            return;
                        }
                    }
                }
            }
            dispose();
            Log.d("GooglePlayPay queryAllInventor hasPurchase 0");
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("GooglePlayPay queryAllInventor error, " +
                    e.getMessage());
            dispose();
        }
    }

    private void dispose() {
        // The flag is always cleared. The connection is ended only when the client is ready, so a
        // client that never connected is kept and reused.
        SPUtil.saveToSharedPreferences(mContext, "ispaying", false, "velvonex_file");
        //关闭billingClient
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
            billingClient = null;
        }
    }

    /**
     * Wraps the original purchase JSON and signature as JSON, then Base64 encodes it URL-safe and
     * without wraps. On a JSONException it returns an empty string, which getVelvonexOrderId treats
     * as "no purchase to confirm".
     */
    private String encodeGooglePurchase(Purchase response) {
        String encodePurchase = "";
        try {
            VelvonexPurchase velvonexPurchase = new VelvonexPurchase(response.getOriginalJson(), response.getSignature());
            Gson gson = new GsonBuilder().disableHtmlEscaping().create();
            String json = gson.toJson(velvonexPurchase);
            encodePurchase = Base64.encodeToString(json.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return encodePurchase;
    }

    //用来回调开发者
    private void notifyPayResult(int code, String msg) {
        // The game callback fires only when the dialog's countdown listener finishes, not when
        // this method returns.
        DialogHelper.hideProgressDialog();
        MyCountdownListener listener = new MyCountdownListener(code, new PayResult(new JSONObject(), msg));
        DialogHelper.showPayResultDialog(mContext, code, msg, listener);
    }


    /**
     * Carries one status code and result from notifyPayResult to the end of the dialog countdown.
     */
    private class MyCountdownListener implements DialogHelper.CountdownListener {
        private int statusCode;
        private PayResult payResult;

        public MyCountdownListener(int statusCode, PayResult payResult) {
            this.statusCode = statusCode;
            this.payResult = payResult;
        }

        @Override
        public void onFinished() {
            //回调开发者
            gameApiCallback.onFinished(statusCode, payResult);
            // Runs after every result, including 200 and 213, so a pending purchase also releases
            // the "ispaying" flag.
            SPUtil.saveToSharedPreferences(mContext, "ispaying", false, "velvonex_file");
            if (handler != null) {
                Message message = new Message();
                message.arg1 = statusCode;
                handler.sendMessage(message);
            }
        }
    }

    /**
     * Shared by confirmOrder and confirmOmitOrder. Status 205 means the server accepted the order.
     * Its channel_data is decoded back, the reverse of encodeGooglePurchase, into a
     * VelvonexPurchase, which is then consumed.
     */
    private ApiCallBack<PayResult> confirmApiCallback = new ApiCallBack<PayResult>() {
        @Override
        public void onFinished(int statusCode, PayResult payResult) {
            switch (statusCode) {
                //本地订单操作成功
                case 205:
                    //取channel_data并赋值

                    Model responseModel = new Gson().fromJson(payResult.getPayInfo().toString(), Model.class);
                    String purchaseString = new String(Base64.decode(responseModel.getChannel_product().getChannel_data().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
                    VelvonexPurchase jhPurchase = new Gson().fromJson(purchaseString, VelvonexPurchase.class);
                    consumerGoods(jhPurchase);

                    break;
                //订单参数错误
                case 206:
                    // Status 206 saves the response pay info as this platform's unconfirmed order,
                    // so the next pay retries it through checkOmitOrder before any new purchase.
                    mPayAction.saveOmitOrder(getPlatformCode(), payResult.getPayInfo().toString());
                    notifyPayResult(202, mContext.getString(R.string.velvonex_pay_fail_tip));
                    break;
                case 202:
                    //验证失败就直接提示用户失败
                    notifyPayResult(202, payResult.getMessage());
                    break;
                // Any other status is ignored, leaving the state as it was.
                default:
                    break;
            }
        }
    };

    /**
     * SKU详情回调
     *
     * @param queryStatus
     * @param response
     * @param callback
     */
    private void callSkuDetailsResultBack(int queryStatus, final Map<String, JSONObject> response, ApiCallBack<Map<String, JSONObject>> callback) {
        // The client is disposed before the callback, so callers get results after the connection
        // is closed; a null response becomes an empty map.
        dispose();
        callback.onFinished(queryStatus, response == null ? new HashMap<String, JSONObject>() : response);
    }
}
