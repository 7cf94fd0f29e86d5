/*
 * Implements the SDK's payment calls by posting JSON bodies to the payment server and keeping omit
 * orders in a private shared-preferences file. Every server call goes through post, which queues
 * the request on one single-thread executor, so requests run one at a time in submission order,
 * and then hands the result to the main looper. Model bodies come from Gson, and
 * getRepairOrderInfo parses the reply back into a PayInfo. notifyObserverPaySuccess calls the
 * registered observers on the caller's thread.
 */
package com.velvonex.sdk.logic;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.velvonex.googleiap.R;
import com.velvonex.sdk.bean.PayInfo;
import com.velvonex.sdk.http.Model;
import com.velvonex.sdk.iapi.callback.ApiCallBack;
import com.velvonex.sdk.iapi.callback.PayResult;
import com.velvonex.sdk.iapi.pay.IPayAction;
import com.velvonex.sdk.utils.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Talks to the payment server, whose address is the velvonex_pay_server setting. Requests run on
 * one background thread, and callbacks come back on the main thread.
 */
public class PayAction implements IPayAction {
    /**
     * Used for both the connect and the read timeout, so a request can wait up to 15 s for each.
     */
    private static final int TIMEOUT_MILLIS = 15000;
    private static final String OMIT_ORDER_FILE = "velvonex_omit_order";

    private final SharedPreferences omitOrders;
    private final String serverUrl;
    private final Gson gson = new Gson();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<ApiCallBack<PayInfo>> paySuccessObservers = new CopyOnWriteArrayList<>();

    public PayAction(Context context) {
        omitOrders = context.getSharedPreferences(OMIT_ORDER_FILE, Context.MODE_PRIVATE);
        serverUrl = context.getString(R.string.velvonex_pay_server);
    }

    @Override
    public Model createOrderParams(PayInfo payInfo) {
        Model model = new Model();
        // Gson leaves null fields out of the JSON, so a PayInfo with no server order id sends no
        // order_sn.
        model.getOrder().setOrder_sn(payInfo.getVelvonexOrderId());
        Model.GameProduct product = model.getGame_product();
        product.setProduct_id(payInfo.getVelvonexProductId());
        product.setProduct_name(payInfo.getProductName());
        product.setProduct_count(payInfo.getCount());
        product.setOut_trade_no(payInfo.getOrderId());
        product.setCurrency_amount(payInfo.getAmount());
        return model;
    }

    @Override
    public void getPayChannelProductId(Context context, Model model, ApiCallBack<PayResult> callback) {
        post("pay/channel_product", gson.toJson(model), callback);
    }

    @Override
    public void getOrderInfo(Model model, ApiCallBack<PayResult> callback) {
        post("pay/order", gson.toJson(model), callback);
    }

    @Override
    public void confirmOrderInfo(Model model, ApiCallBack<PayResult> callback) {
        post("pay/confirm", gson.toJson(model), callback);
    }

    @Override
    public void getRepairOrderInfo(String orderSn, final ApiCallBack<PayInfo> callback) {
        Model request = new Model();
        request.getOrder().setOrder_sn(orderSn);
        post("pay/repair_order", gson.toJson(request), new ApiCallBack<PayResult>() {
            @Override
            public void onFinished(int statusCode, PayResult result) {
                // Any nonzero code, including 202 from a network failure, reaches the caller with
                // a null PayInfo.
                if (statusCode != 0) {
                    callback.onFinished(statusCode, null);
                    return;
                }
                // The data object is read as a Model, the reverse of createOrderParams, and copied
                // field by field into a new PayInfo.
                Model order = gson.fromJson(result.getPayInfo().toString(), Model.class);
                PayInfo payInfo = new PayInfo();
                payInfo.setVelvonexOrderId(order.getOrder().getOrder_sn());
                payInfo.setVelvonexProductId(order.getGame_product().getProduct_id());
                payInfo.setProductName(order.getGame_product().getProduct_name());
                payInfo.setCount(order.getGame_product().getProduct_count());
                payInfo.setOrderId(order.getGame_product().getOut_trade_no());
                payInfo.setAmount(order.getGame_product().getCurrency_amount());
                callback.onFinished(0, payInfo);
            }
        });
    }

    @Override
    public void sendInAppPurchaseData(String purchaseData) {
        // The raw purchase data is the body as given, not a Model; the reply is only logged.
        post("pay/purchase_data", purchaseData, new ApiCallBack<PayResult>() {
            @Override
            public void onFinished(int statusCode, PayResult result) {
                Log.d("sendInAppPurchaseData:" + statusCode);
            }
        });
    }

    @Override
    public void registerPaySuccessObserver(ApiCallBack<PayInfo> observer) {
        paySuccessObservers.add(observer);
    }

    @Override
    public void notifyObserverPaySuccess(PayInfo payInfo) {
        // Runs on the caller's thread and gives every observer 200; the copy-on-write list lets
        // observers register meanwhile without an exception, though they miss this round, and an
        // observer added twice is told twice.
        for (ApiCallBack<PayInfo> observer : paySuccessObservers) {
            observer.onFinished(200, payInfo);
        }
    }

    @Override
    public void saveOmitOrder(int platform, String orderJson) {
        // Each platform has one slot keyed by its code as text, e.g. platform 3 under "3", so a
        // new save replaces the old order; apply writes to disk later, but hasOmitOrder and
        // getOmitOrder see the change at once.
        omitOrders.edit().putString(String.valueOf(platform), orderJson).apply();
    }

    @Override
    public boolean hasOmitOrder(int platform) {
        return omitOrders.contains(String.valueOf(platform));
    }

    @Override
    public String getOmitOrder(int platform) {
        // Null when nothing is saved for the platform.
        return omitOrders.getString(String.valueOf(platform), null);
    }

    @Override
    public void clearOmitOrder(int platform) {
        omitOrders.edit().remove(String.valueOf(platform)).apply();
    }

    /**
     * The server answers {"code", "message", "data"}; the callback gets the code, and the data as
     * the PayResult's payInfo. A network failure gives 202.
     */
    private void post(final String path, final String body, final ApiCallBack<PayResult> callback) {
        // The single-thread executor keeps requests in order, and the callbacks are posted to the
        // main looper, so they run there in the same order.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                int statusCode;
                PayResult result;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl + path).openConnection();
                    connection.setConnectTimeout(TIMEOUT_MILLIS);
                    connection.setReadTimeout(TIMEOUT_MILLIS);
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                    JSONObject response;
                    try (InputStream in = connection.getInputStream()) {
                        // The \A delimiter makes next() return the whole stream; an empty body
                        // throws, which the catch turns into 202.
                        response = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                    }
                    JSONObject data = response.optJSONObject("data");
                    // A reply without a code throws here and becomes 202; a missing data object
                    // becomes an empty one, so the PayResult's payInfo is never null.
                    statusCode = response.getInt("code");
                    result = new PayResult(data == null ? new JSONObject() : data, response.optString("message"));
                } catch (Exception e) {
                    Log.e(path + ":" + e);
                    statusCode = 202;
                    result = new PayResult(new JSONObject(), String.valueOf(e));
                }
                final int code = statusCode;
                final PayResult payResult = result;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFinished(code, payResult);
                    }
                });
            }
        });
    }
}
