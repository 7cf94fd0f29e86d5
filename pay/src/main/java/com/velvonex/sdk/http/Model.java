/*
 * Request and response body for the payment server: PayAction turns it to and from JSON with Gson,
 * so each field name, snake case included, is its JSON key. A full order looks like
 * {"order":{"order_sn":...},"game_product":{"product_id":...},"channel_product":{"channel_data":...}}.
 * On a model built with new, the three parts already exist, so callers fill them in through the
 * getters.
 */
package com.velvonex.sdk.http;

/**
 * An order as the payment server reads and writes it.
 */
public class Model {
    private Order order = new Order();
    private GameProduct game_product = new GameProduct();
    private ChannelProduct channel_product = new ChannelProduct();

    public Order getOrder() {
        return order;
    }

    public GameProduct getGame_product() {
        return game_product;
    }

    public ChannelProduct getChannel_product() {
        return channel_product;
    }

    public static class Order {
        private String order_sn;

        public String getOrder_sn() {
            return order_sn;
        }

        public void setOrder_sn(String order_sn) {
            this.order_sn = order_sn;
        }
    }

    public static class GameProduct {
        private String product_id;
        private String product_name;
        /**
         * Unlike the string fields, which Gson leaves out while null, this int is always written,
         * as 0 if never set.
         */
        private int product_count;
        private String out_trade_no;
        private String currency_amount;

        public String getProduct_id() {
            return product_id;
        }

        public void setProduct_id(String product_id) {
            this.product_id = product_id;
        }

        public String getProduct_name() {
            return product_name;
        }

        public void setProduct_name(String product_name) {
            this.product_name = product_name;
        }

        public int getProduct_count() {
            return product_count;
        }

        public void setProduct_count(int product_count) {
            this.product_count = product_count;
        }

        public String getOut_trade_no() {
            return out_trade_no;
        }

        public void setOut_trade_no(String out_trade_no) {
            this.out_trade_no = out_trade_no;
        }

        public String getCurrency_amount() {
            return currency_amount;
        }

        public void setCurrency_amount(String currency_amount) {
            this.currency_amount = currency_amount;
        }
    }

    public static class ChannelProduct {
        /**
         * Starts non-null, so Gson writes it even when nobody sets it.
         */
        private String channel_data = "";

        public String getChannel_data() {
            return channel_data;
        }

        public void setChannel_data(String channel_data) {
            this.channel_data = channel_data;
        }
    }
}
