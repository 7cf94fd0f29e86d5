/*
 * Drives GooglePlayPay end to end under Robolectric against a local BillingClient and
 * PaymentServer. Each test sets the BillingClient's static catalogue and the outcome of the next
 * billing flow, starts a pay or a query, then steps the main looper until the expected callbacks
 * have arrived. The pay callback, the SDK's pay-success observer and the UI handler all append to
 * one list, so each assertion checks both what was reported and in which order. setUp starts a
 * fresh server for every test and tearDown stops it, so order numbers start again at VX1 each
 * time.
 */
package com.velvonex.sdk.framework.business.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.velvonex.googleiap.R;
import com.velvonex.sdk.bean.PayInfo;
import com.velvonex.sdk.bean.User;
import com.velvonex.sdk.configuration.ActionClassConfiguration;
import com.velvonex.sdk.iapi.pay.IPayAction;
import com.velvonex.sdk.logic.AccountManager;
import com.velvonex.sdk.utils.SPUtil;
import com.velvonex.server.PaymentServer;

import java.io.FileReader;
import java.io.Reader;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Pay, pending purchases, saved and unconsumed orders, SKU details and pre-records, from
 * GooglePlayPay through the SDK's PayAction, the server and billing stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class GooglePlayPayTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final GooglePlayPay pay = new GooglePlayPay();
    /**
     * Entries are tagged by source: "observer" plus the order id, the bare pay code, or "ui" plus
     * the message's arg1. A CopyOnWriteArrayList lets the test thread read the list while
     * callbacks add to it.
     */
    private final List<String> results = new CopyOnWriteArrayList<>();
    private PaymentServer server;

    @Before
    public void setUp() throws Exception {
        // The BillingClient's catalogue, owned purchases and next outcome are static. Clearing
        // them here keeps one test's owned or pending purchases from reaching the next test.
        BillingClient.reset();
        // gems_100 is the only SKU on sale, and the SKU-details tests rely on not_sold being
        // absent.
        BillingClient.addSku("gems_100", "$0.99");
        AccountManager.newInstance().setUser(new User("player-1"));
        payAction().registerPaySuccessObserver((code, payInfo) -> results.add("observer " + payInfo.getVelvonexOrderId()));
        // Records arg1 of every message that GooglePlayPay sends to its UI handler. In the
        // assertions it always equals the code given to the pay callback just before it.
        pay.setUIHandler(new Handler(Looper.getMainLooper(), message -> results.add("ui " + message.arg1)));
        Properties products = new Properties();
        // The path is relative to the working directory. The file maps game product ids, such as
        // 1001, to SKUs, which the server needs both to issue orders and to confirm them.
        try (Reader reader = new FileReader("../stubs/products.properties")) {
            products.load(reader);
        }
        // The server listens on the port of the configured pay-server URL, so GooglePlayPay's
        // requests reach it with no further setup.
        server = new PaymentServer(Uri.parse(context.getString(R.string.velvonex_pay_server)).getPort(), products);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void purchaseIsConfirmedConsumedAndReported() throws Exception {
        BillingClient.setNextPurchaseState(Purchase.PurchaseState.PURCHASED);
        pay(payInfo());

        // Three entries arrive: the observer fires before the pay callback, and the UI message
        // comes last, once the looper has run it.
        runUntil(() -> results.size() == 3);
        assertEquals(List.of("observer VX1", "200", "ui 200"), results);
        // The purchase was consumed, so nothing is still owned, and the server stored exactly one
        // purchase_data request.
        assertEquals(List.of(), owned());
        assertEquals(1, server.getPurchaseData().size());
    }

    @Test
    public void cancelledBillingFlowGives201() throws Exception {
        pay(payInfo());

        runUntil(() -> results.size() == 2);
        assertEquals(List.of("201", "ui 201"), results);
    }

    @Test
    public void serverNotAnsweringGives202() throws Exception {
        // With nothing listening on the port, the order request fails and the pay ends in 202.
        server.stop();
        pay(payInfo());

        runUntil(() -> results.size() == 2);
        assertEquals(List.of("202", "ui 202"), results);
    }

    @Test
    public void pendingPurchaseGives213ThenCompletesWithANotification() throws Exception {
        BillingClient.setNextPurchaseState(Purchase.PurchaseState.PENDING);
        pay(payInfo());
        runUntil(() -> results.size() == 2);
        assertEquals(List.of("213", "ui 213"), results);

        // GooglePlayPay drops purchase updates within 1.5 s of the one before.
        Thread.sleep(1600);
        // The pending purchase is the only one owned. Completing it sends PURCHASED to the
        // listener of GooglePlayPay's own client, as a fresh update.
        BillingClient.completePendingPurchase(owned().get(0).getOrderId());

        // The second round adds the observer, code and UI entries, and GooglePlayPay posts exactly
        // one notification.
        runUntil(() -> results.size() == 5);
        assertEquals(List.of("213", "ui 213", "observer VX1", "200", "ui 200"), results);
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void orderRejectedWith206IsSavedAndConfirmedByTheNextPay() throws Exception {
        BillingClient.setNextPurchaseState(Purchase.PurchaseState.PURCHASED);
        PayInfo payInfo = payInfo();
        pay(payInfo);
        // The purchase is owned as soon as launchBillingFlow returns, while its update still waits
        // on the main looper. Changing the shared PayInfo here therefore takes effect before the
        // confirm is sent.
        runUntil(() -> !owned().isEmpty());
        // The confirm now names another product than the issued order.
        payInfo.setVelvonexProductId("1002");
        runUntil(() -> results.size() == 2);
        // The server answers 206 for the changed product. The pay callback still sees 202, and the
        // order is kept as an omit order.
        assertEquals(List.of("202", "ui 202"), results);
        assertTrue(payAction().hasOmitOrder(pay.getPlatformCode()));

        // No outcome is set, so a new billing flow would end in 201.
        results.clear();
        pay(payInfo());
        runUntil(() -> results.size() == 3);
        // "observer VX1" shows that the saved first order, not a new one, is the order confirmed
        // and consumed here.
        assertEquals(List.of("observer VX1", "200", "ui 200"), results);
        assertFalse(payAction().hasOmitOrder(pay.getPlatformCode()));
        assertEquals(List.of(), owned());
    }

    @Test
    public void unconsumedPurchaseIsConfirmedAgainstItsOrder() throws Exception {
        String[] orderSn = new String[1];
        // Gets an order number from the server without any billing flow. The purchase made below
        // therefore names an order that was issued but never confirmed.
        payAction().getOrderInfo(payAction().createOrderParams(payInfo()),
                (code, result) -> orderSn[0] = result.getPayInfo().optJSONObject("order").optString("order_sn"));
        runUntil(() -> orderSn[0] != null);
        ownPurchase(orderSn[0]);

        // No outcome is set, so a new billing flow would end in 201.
        pay(payInfo());
        runUntil(() -> results.size() == 3);
        // The observer names the pre-issued order, not a new one, so the confirm took its order
        // number from the owned purchase.
        assertEquals(List.of("observer " + orderSn[0], "200", "ui 200"), results);
        assertEquals(List.of(), owned());
    }

    @Test
    public void skuDetailsGiveEachCatalogueSkuItsJson() throws Exception {
        // A one-element array lets the lambda hand the map out to the test.
        Map<String, JSONObject>[] found = new Map[1];
        pay.getSkuDetails(context, List.of("gems_100", "not_sold"), (code, details) -> {
            results.add("" + code);
            found[0] = details;
        });

        // The callback has already run because the BillingClient answers on the calling thread.
        // Code 0 comes with the one SKU found, and not_sold is left out.
        assertEquals(List.of("0"), results);
        assertEquals(1, found[0].size());
        assertEquals("$0.99", found[0].get("gems_100").getString("price"));
    }

    @Test
    public void skuDetailsGiveOneAndAnEmptyMapWhenNoSkuIsFound() {
        pay.getSkuDetails(context, List.of("not_sold"), (code, details) -> results.add(code + " " + details));

        // When no SKU is found, the code is 1 and the map is empty rather than null.
        assertEquals(List.of("1 {}"), results);
    }

    @Test
    public void preRecordReportsTheOwnedPurchaseOnceWithinTheInterval() throws Exception {
        // A purchase with no profile id, so it names no order.
        ownPurchase(null);

        pay.queryPreRecord(context, (code, result) -> results.add(code + " " + result.getMessage()));
        // A second query within the interval reports nothing, which leaves a single entry.
        pay.queryPreRecord(context, (code, result) -> results.add(code + " " + result.getMessage()));

        assertEquals(List.of("321 gems_100"), results);
    }

    @Test
    public void preRecordReportsNothingWhilePaying() throws Exception {
        ownPurchase(null);
        // With the ispaying flag set in the velvonex_file preferences, queryPreRecord reports
        // nothing, even though a purchase is owned.
        SPUtil.saveToSharedPreferences(context, "ispaying", true, "velvonex_file");

        pay.queryPreRecord(context, (code, result) -> results.add(code + " " + result.getMessage()));

        assertEquals(List.of(), results);
    }

    @Test
    public void preRecordClosesTheConnectionWhenNothingIsOwned() throws Exception {
        // Reflection reads the private client field, which queryPreRecord sets back to null once
        // it finds nothing owned.
        java.lang.reflect.Field billingClient = GooglePlayPay.class.getDeclaredField("billingClient");
        billingClient.setAccessible(true);
        pay.queryPreRecord(context, (code, result) -> results.add(code + " " + result.getMessage()));

        assertEquals(List.of(), results);
        assertNull(billingClient.get(pay));
    }

    private IPayAction payAction() {
        return ActionClassConfiguration.newInstance().getPayAction(context);
    }

    private void pay(PayInfo payInfo) {
        // Each pay gets a fresh activity, built and taken through setup().
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        pay.pay(activity, payInfo, (code, result) -> results.add("" + code));
    }

    /**
     * Product 1001 must be listed in the products file, or the server refuses to issue the order.
     */
    private static PayInfo payInfo() {
        PayInfo payInfo = new PayInfo();
        payInfo.setVelvonexProductId("1001");
        payInfo.setProductName("100 gems");
        payInfo.setCount(1);
        payInfo.setOrderId("game-order-1");
        payInfo.setAmount("0.99");
        return payInfo;
    }

    /**
     * A new client reads the same static owned purchases, so this shows what GooglePlayPay's own
     * client holds.
     */
    private List<Purchase> owned() {
        return BillingClient.newBuilder(context).build().queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList();
    }

    /** An earlier purchase of gems_100 that is still owned, made for the given order. */
    private void ownPurchase(String orderSn) throws Exception {
        BillingClient.setNextPurchaseState(Purchase.PurchaseState.PURCHASED);
        // The activity is null and the listener does nothing, so the update posted for this
        // throwaway client is dropped. Only the owned purchase it leaves behind matters.
        BillingClient.newBuilder(context).setListener((result, purchases) -> { }).build().launchBillingFlow(null,
                BillingFlowParams.newBuilder().setObfuscatedProfileId(orderSn)
                        .setSkuDetails(new SkuDetails("{\"productId\":\"gems_100\"}")).build());
    }

    /**
     * Runs the main thread's tasks one at a time, moving its clock on when it has none due, until
     * the condition holds.
     */
    private static void runUntil(BooleanSupplier condition) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // At most 2000 steps are taken. Each idle step moves looper time on by 100 ms and sleeps 5
        // ms of real time so that server threads can answer, which gives at most about 10 s of
        // real waiting before "timed out".
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            if (looper.isIdle()) {
                looper.idleFor(Duration.ofMillis(100));
                Thread.sleep(5);
            } else {
                looper.runOneTask();
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
