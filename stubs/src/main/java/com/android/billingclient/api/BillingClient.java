/* Stand-in for Google Play Billing, which no registry here serves: only what GooglePlayPay calls. */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers unpaid: its catalogue holds only the SKUs that its caller added, and a billing flow
 * reports USER_CANCELED unless a test's own call to setNextPurchaseState set its outcome. Bought
 * purchases stay owned, on this "device", until they are consumed.
 */
public class BillingClient {

    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_NOT_OWNED = 8;
    }

    public interface SkuType {
        String INAPP = "inapp";
    }

    private static final Map<String, String> catalogue = new LinkedHashMap<>();
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();
    private static final Map<String, PurchasesUpdatedListener> pendingListeners = new LinkedHashMap<>();
    private static int nextPurchaseState = Purchase.PurchaseState.UNSPECIFIED_STATE;

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** Adds a SKU to the store's catalogue. */
    public static synchronized void addSku(String sku, String price) {
        catalogue.put(sku, "{\"productId\":" + JSONObject.quote(sku) + ",\"type\":\"inapp\",\"price\":"
                + JSONObject.quote(price) + "}");
    }

    /** The outcome of the next billing flow only: Purchase.PurchaseState.PURCHASED or PENDING. */
    public static synchronized void setNextPurchaseState(int purchaseState) {
        nextPurchaseState = purchaseState;
    }

    /** Completes a pending purchase, as the store does once the buyer has paid. */
    public static void completePendingPurchase(String orderId) throws JSONException {
        Purchase purchase;
        PurchasesUpdatedListener updatedListener;
        synchronized (BillingClient.class) {
            updatedListener = pendingListeners.remove(orderId);
            Purchase pending = owned.get(orderId);
            JSONObject json = new JSONObject(pending.getOriginalJson());
            json.put("purchaseState", Purchase.PurchaseState.PURCHASED);
            purchase = new Purchase(json.toString(), "");
            owned.put(orderId, purchase);
        }
        updatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""),
                Collections.singletonList(purchase));
    }

    /** Empties the catalogue and the owned purchases. */
    public static synchronized void reset() {
        catalogue.clear();
        owned.clear();
        pendingListeners.clear();
        nextPurchaseState = Purchase.PurchaseState.UNSPECIFIED_STATE;
    }

    /**
     * The context is ignored here, unlike the library, whose builder keeps it to bind to the Play
     * Store service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * Reports OK at once on the calling thread, whereas the library connects to the service and
     * calls back later.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    /**
     * The type is ignored, so every owned purchase is listed, whatever its SKU type.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        synchronized (BillingClient.class) {
            return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK, ""),
                    new ArrayList<>(owned.values()));
        }
    }

    /**
     * Answers on the calling thread before returning, whereas the library answers asynchronously.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> found = new ArrayList<>();
        try {
            synchronized (BillingClient.class) {
                for (String sku : params.getSkusList()) {
                    if (catalogue.containsKey(sku)) {
                        found.add(new SkuDetails(catalogue.get(sku)));
                    }
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), found);
    }

    /**
     * Returns OK at once; the outcome reaches the listener afterwards on the main thread, as the
     * store's purchase screen would report it.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final BillingResult result;
        final List<Purchase> purchases;
        synchronized (BillingClient.class) {
            if (nextPurchaseState == Purchase.PurchaseState.UNSPECIFIED_STATE) {
                result = new BillingResult(BillingResponseCode.USER_CANCELED, "");
                purchases = null;
            } else {
                String orderId = "GPA." + UUID.randomUUID();
                try {
                    JSONObject json = new JSONObject()
                            .put("orderId", orderId)
                            .put("productId", params.getSkuDetails().getSku())
                            .put("purchaseToken", UUID.randomUUID().toString())
                            .put("purchaseState", nextPurchaseState)
                            .put("obfuscatedAccountId", params.getObfuscatedAccountId())
                            .put("obfuscatedProfileId", params.getObfuscatedProfileId());
                    owned.put(orderId, new Purchase(json.toString(), ""));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                if (nextPurchaseState == Purchase.PurchaseState.PENDING) {
                    pendingListeners.put(orderId, listener);
                }
                result = new BillingResult(BillingResponseCode.OK, "");
                purchases = Collections.singletonList(owned.get(orderId));
                nextPurchaseState = Purchase.PurchaseState.UNSPECIFIED_STATE;
            }
        }
        new Handler(Looper.getMainLooper()).post(() -> listener.onPurchasesUpdated(result, purchases));
        return new BillingResult(BillingResponseCode.OK, "");
    }

    /**
     * Like querySkuDetailsAsync here, this answers on the calling thread rather than
     * asynchronously, as the library does.
     */
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        String token = params.getPurchaseToken();
        boolean consumed;
        synchronized (BillingClient.class) {
            consumed = owned.values().removeIf(purchase -> purchase.getPurchaseToken().equals(token)
                    && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED);
        }
        responseListener.onConsumeResponse(consumed ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "not owned"), token);
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        /**
         * Does nothing here, and build() succeeds without it. The library's build() throws when
         * pending purchases were not enabled.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
