/* Stand-in for the payment server, which is not here: a small HTTP server of its own on loopback. */
package com.velvonex.server;

import com.android.billingclient.api.Purchase;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Issues order numbers for the game products in its product file, confirms an order it issued
 * when channel_data decodes to a purchased purchase of that product's SKU, looks orders up by
 * number, and records purchase data. Every answer is {"code", "message", "data"}, with the codes
 * that the SDK's PayAction hands on.
 */
public class PaymentServer {
    private final HttpServer server;
    private final Properties products;
    private final Map<String, JsonObject> orders = Collections.synchronizedMap(new HashMap<>());
    private final List<String> purchaseData = new CopyOnWriteArrayList<>();
    private final AtomicInteger lastOrderNumber = new AtomicInteger();

    private interface Answer {
        String to(JsonObject request) throws Exception;
    }

    public PaymentServer(int port, Properties products) throws IOException {
        this.products = products;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        handle("/pay/channel_product", this::channelProduct);
        handle("/pay/order", this::order);
        handle("/pay/confirm", this::confirm);
        handle("/pay/repair_order", this::repairOrder);
        handle("/pay/purchase_data", request -> {
            purchaseData.add(request.toString());
            return answer(0, "", null);
        });
        server.start();
    }

    /** Arguments: the product file, and the port (8360 unless given). */
    public static void main(String[] args) throws IOException {
        Properties products = new Properties();
        try (Reader reader = Files.newBufferedReader(Paths.get(args[0]))) {
            products.load(reader);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8360;
        new PaymentServer(port, products);
        System.out.println("Payment server stand-in listening on 127.0.0.1:" + port);
    }

    public void stop() {
        server.stop(0);
    }

    public List<String> getPurchaseData() {
        return purchaseData;
    }

    private void handle(String path, Answer answer) {
        server.createContext(path, exchange -> {
            String response;
            try (InputStream in = exchange.getRequestBody()) {
                response = answer.to(JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                        .getAsJsonObject());
            } catch (Exception e) {
                response = answer(202, String.valueOf(e), null);
            }
            byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    private static String answer(int code, String message, JsonElement data) {
        JsonObject json = new JsonObject();
        json.addProperty("code", code);
        json.addProperty("message", message);
        json.add("data", data);
        return json.toString();
    }

    private static String productId(JsonObject model) {
        return model.getAsJsonObject("game_product").get("product_id").getAsString();
    }

    private static String orderSn(JsonObject model) {
        JsonElement orderSn = model.getAsJsonObject("order").get("order_sn");
        return orderSn == null ? null : orderSn.getAsString();
    }

    private String channelProduct(JsonObject model) {
        String sku = products.getProperty(productId(model));
        if (sku == null) {
            return answer(202, "unknown product", null);
        }
        JsonObject data = new JsonObject();
        data.addProperty("channel_product_id", sku);
        return answer(208, "", data);
    }

    private String order(JsonObject model) {
        if (products.getProperty(productId(model)) == null) {
            return answer(202, "unknown product", null);
        }
        String orderSn = "VX" + lastOrderNumber.incrementAndGet();
        model.getAsJsonObject("order").addProperty("order_sn", orderSn);
        orders.put(orderSn, model);
        return answer(203, "", model);
    }

    /**
     * 206 when the order is unknown (with the order as sent) or names another product (with the
     * order as issued), 202 when the purchase does not verify, else 205 with the order.
     */
    private String confirm(JsonObject model) {
        JsonObject issued = orders.get(orderSn(model));
        if (issued == null) {
            return answer(206, "unknown order", model);
        }
        JsonObject order = issued.deepCopy();
        order.add("channel_product", model.get("channel_product"));
        if (!productId(issued).equals(productId(model))) {
            return answer(206, "order parameters do not match", order);
        }
        String channelData = model.getAsJsonObject("channel_product").get("channel_data").getAsString();
        JsonObject purchase = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(channelData),
                StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject purchaseJson = JsonParser.parseString(purchase.get("originalJson").getAsString()).getAsJsonObject();
        if (!products.getProperty(productId(issued)).equals(purchaseJson.get("productId").getAsString())
                || purchaseJson.get("purchaseState").getAsInt() != Purchase.PurchaseState.PURCHASED) {
            return answer(202, "purchase does not verify", null);
        }
        return answer(205, "", order);
    }

    private String repairOrder(JsonObject model) {
        JsonObject issued = orders.get(orderSn(model));
        return issued == null ? answer(202, "unknown order", null) : answer(0, "", issued);
    }
}
