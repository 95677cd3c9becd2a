// Stand-in for Google Play Billing Library (com.android.billingclient.api), written for this project.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

/** A catalogue product: one-time products carry a one-time offer, subscriptions one monthly offer. */
public final class ProductDetails {
    final PlayStore.Product product;

    ProductDetails(PlayStore.Product product) {
        this.product = product;
    }

    public String getProductId() {
        return product.id;
    }

    public String getProductType() {
        return product.type;
    }

    public String getName() {
        return product.title;
    }

    /** Null for subscriptions. */
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return BillingClient.ProductType.INAPP.equals(product.type) ? new OneTimePurchaseOfferDetails(product) : null;
    }

    /** Null for one-time products. */
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        if (!BillingClient.ProductType.SUBS.equals(product.type)) {
            return null;
        }
        return Collections.singletonList(new SubscriptionOfferDetails(product));
    }

    @Override
    public String toString() {
        return "ProductDetails: " + product;
    }

    public static final class OneTimePurchaseOfferDetails {
        private final PlayStore.Product product;

        OneTimePurchaseOfferDetails(PlayStore.Product product) {
            this.product = product;
        }

        public String getFormattedPrice() {
            return product.formattedPrice;
        }

        public String getPriceCurrencyCode() {
            return product.currency;
        }

        public long getPriceAmountMicros() {
            return product.priceMicros;
        }
    }

    public static final class SubscriptionOfferDetails {
        private final PlayStore.Product product;

        SubscriptionOfferDetails(PlayStore.Product product) {
            this.product = product;
        }

        /** Names the product, so a purchase flow can tell which offer was chosen. */
        public String getOfferToken() {
            return PlayStore.offerTokenOf(product.id);
        }

        public PricingPhases getPricingPhases() {
            return new PricingPhases(Collections.singletonList(new PricingPhase(product)));
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> pricingPhaseList;

        PricingPhases(List<PricingPhase> pricingPhaseList) {
            this.pricingPhaseList = pricingPhaseList;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return pricingPhaseList;
        }
    }

    public static final class PricingPhase {
        private final PlayStore.Product product;

        PricingPhase(PlayStore.Product product) {
            this.product = product;
        }

        public String getFormattedPrice() {
            return product.formattedPrice;
        }

        public String getPriceCurrencyCode() {
            return product.currency;
        }

        public long getPriceAmountMicros() {
            return product.priceMicros;
        }
    }
}
