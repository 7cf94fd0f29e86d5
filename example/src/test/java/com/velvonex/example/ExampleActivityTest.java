/*
 * Runs ExampleActivity end to end under Robolectric: setup takes it through create, start and
 * resume, and the test makes the GL thread's surface and draw calls itself. It then pays for one
 * product against a local PaymentServer and tears the activity down. It checks the engine's
 * surface call and frame count, that the pay callback gives 200 exactly once, and that resume,
 * pause and context lost all reached the engine.
 */
package com.velvonex.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.velvonex.googleiap.R;
import com.velvonex.sdk.bean.PayInfo;
import com.velvonex.server.PaymentServer;

import java.io.FileReader;
import java.io.Reader;
import java.time.Duration;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.egret.runtime.core.EgretGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The start: ExampleActivity on the engine, billing and payment server stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ExampleActivityTest {

    @Test
    public void activityComesUpDrawsAndPays() throws Exception {
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        ExampleActivity activity = controller.get();

        // The GL thread's calls, as it makes them once the surface exists.
        EgretGLSurfaceView view = activity.getGameView();
        view.onSurfaceCreated(null, null);
        // Robolectric's default configuration gives portrait (1) and density 1.0, which the
        // expected surface string encodes.
        view.onSurfaceChanged(null, view.getWidth(), view.getHeight());
        view.onDrawFrame(null);
        System.out.println("Engine stand-in: " + activity.getEngine().getCalls() + ", "
                + activity.getEngine().getFrames() + " frames");
        assertTrue(activity.getEngine().getCalls().contains(
                "surface " + view.getWidth() + "x" + view.getHeight() + ", orientation 1, density 1.0"));
        assertTrue(view.getWidth() > 0 && activity.getEngine().getFrames() > 0);

        Properties products = new Properties();
        // The path resolves against the working directory, so the run has to start in the module's
        // directory.
        try (Reader reader = new FileReader("../stubs/products.properties")) {
            products.load(reader);
        }
        // The server listens on the port taken from the pay-server URL setting, the same URL
        // PayAction posts to.
        PaymentServer server = new PaymentServer(Uri.parse(activity.getString(R.string.velvonex_pay_server)).getPort(),
                products);
        List<Integer> codes = new CopyOnWriteArrayList<>();
        try {
            BillingClient.addSku("gems_100", "$0.99");
            // This run's own call: the store reports the purchase as paid.
            BillingClient.setNextPurchaseState(Purchase.PurchaseState.PURCHASED);
            PayInfo payInfo = new PayInfo();
            payInfo.setVelvonexProductId("1001");
            payInfo.setProductName("100 gems");
            payInfo.setCount(1);
            payInfo.setOrderId("example-order-1");
            payInfo.setAmount("0.99");
            activity.pay(payInfo, (code, result) -> codes.add(code));
            // Up to 200 rounds: each advances the paused main looper by 100 ms so PayAction's
            // posted callbacks run, and sleeps 10 ms of real time so its background thread can
            // progress.
            for (int i = 0; i < 200 && codes.isEmpty(); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(10);
            }
        } finally {
            // Stopped in finally so the port is freed even when the payment fails.
            server.stop();
        }
        System.out.println("Purchase through ExampleActivity: callback " + codes);
        assertEquals(List.of(200), codes);

        controller.pause().stop().destroy();
        // destroy hands contextLost to the GL thread, so this polls for up to about a second.
        for (int i = 0; i < 100 && !activity.getEngine().getCalls().contains("context lost"); i++) {
            Thread.sleep(10);
        }
        System.out.println("Engine stand-in after the activity's end: " + activity.getEngine().getCalls());
        assertTrue(activity.getEngine().getCalls().containsAll(List.of("resume", "pause", "context lost")));
    }
}
