/*
 * Plain holder of one purchase's fields. PayAction.createOrderParams copies it into a Model,
 * mapping velvonexOrderId to order_sn, orderId to out_trade_no and amount to currency_amount, and
 * getRepairOrderInfo copies a server order back the same way. Every field starts null except
 * count, which starts at 0.
 */
package com.velvonex.sdk.bean;

/**
 * What the game asks to buy, and the order that the payment server issues for it.
 */
public class PayInfo {
    private String velvonexOrderId;
    private String velvonexProductId;
    private String productName;
    private int count;
    private String orderId;
    /**
     * Kept as text, such as "0.99", and passed to the server unchanged.
     */
    private String amount;

    public String getVelvonexOrderId() {
        return velvonexOrderId;
    }

    public void setVelvonexOrderId(String velvonexOrderId) {
        this.velvonexOrderId = velvonexOrderId;
    }

    public String getVelvonexProductId() {
        return velvonexProductId;
    }

    public void setVelvonexProductId(String velvonexProductId) {
        this.velvonexProductId = velvonexProductId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * The game's own order number.
     */
    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }
}
