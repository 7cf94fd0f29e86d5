/* Stand-in for Google Play Billing, which no registry here serves: only what GooglePlayPay calls. */
package com.android.billingclient.api;

public class BillingFlowParams {
    private String obfuscatedAccountId;
    private String obfuscatedProfileId;
    private SkuDetails skuDetails;

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getObfuscatedAccountId() {
        return obfuscatedAccountId;
    }

    public String getObfuscatedProfileId() {
        return obfuscatedProfileId;
    }

    public SkuDetails getSkuDetails() {
        return skuDetails;
    }

    public static class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setObfuscatedAccountId(String obfuscatedAccountId) {
            params.obfuscatedAccountId = obfuscatedAccountId;
            return this;
        }

        public Builder setObfuscatedProfileId(String obfuscatedProfileId) {
            params.obfuscatedProfileId = obfuscatedProfileId;
            return this;
        }

        public Builder setSkuDetails(SkuDetails skuDetails) {
            params.skuDetails = skuDetails;
            return this;
        }

        /**
         * Builds with no check, whereas the library's build() throws when no SkuDetails were set.
         */
        public BillingFlowParams build() {
            return params;
        }
    }
}
