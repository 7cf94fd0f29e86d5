package com.velvonex.sdk.framework.business.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.velvonex.sdk.utils.SPUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 8 and 9: SKU details and the pre-record query, on the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GooglePlayPayQueryTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final GooglePlayPay pay = new GooglePlayPay();
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() {
        BillingClient.reset();
        BillingClient.addSku("gems_100", "$0.99");
    }

    @Test
    public void skuDetailsGiveEachCatalogueSkuItsJson() throws Exception {
        Map<String, JSONObject>[] found = new Map[1];
        pay.getSkuDetails(context, List.of("gems_100", "not_sold"), (code, details) -> {
            results.add("" + code);
            found[0] = details;
        });

        assertEquals(List.of("0"), results);
        assertEquals(1, found[0].size());
        assertEquals("$0.99", found[0].get("gems_100").getString("price"));
    }

    @Test
    public void skuDetailsGiveOneAndAnEmptyMapWhenNoSkuIsFound() {
        pay.getSkuDetails(context, List.of("not_sold"), (code, details) -> results.add(code + " " + details));

        assertEquals(List.of("1 {}"), results);
    }

    @Test
    public void preRecordReportsTheOwnedPurchaseOnceWithinTheInterval() throws Exception {
        ownPurchase();

        pay.queryPreRecord(context, (code, result) -> results.add(code + " " + result.getMessage()));
        pay.queryPreRecord(context, (code, result) -> results.add(code + " " + result.getMessage()));

        assertEquals(List.of("321 gems_100"), results);
    }

    @Test
    public void preRecordReportsNothingWhilePaying() throws Exception {
        ownPurchase();
        SPUtil.saveToSharedPreferences(context, "ispaying", true, "velvonex_file");

        pay.queryPreRecord(context, (code, result) -> results.add(code + " " + result.getMessage()));

        assertEquals(List.of(), results);
    }

    @Test
    public void preRecordClosesTheConnectionWhenNothingIsOwned() throws Exception {
        java.lang.reflect.Field billingClient = GooglePlayPay.class.getDeclaredField("billingClient");
        billingClient.setAccessible(true);
        pay.queryPreRecord(context, (code, result) -> results.add(code + " " + result.getMessage()));

        assertEquals(List.of(), results);
        assertNull(billingClient.get(pay));
    }

    /** An earlier purchase of gems_100 that is still owned. */
    private void ownPurchase() throws Exception {
        BillingClient.setNextPurchaseState(Purchase.PurchaseState.PURCHASED);
        BillingClient.newBuilder(context).setListener((result, purchases) -> { }).build().launchBillingFlow(null,
                BillingFlowParams.newBuilder().setSkuDetails(new SkuDetails("{\"productId\":\"gems_100\"}")).build());
    }
}
