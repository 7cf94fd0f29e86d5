package com.velvonex.sdk.bean;

/**
 * Market settings handed to IPay.init and getMarketInfo; Google Play needs none.
 */
public class MidasInfo {
}
