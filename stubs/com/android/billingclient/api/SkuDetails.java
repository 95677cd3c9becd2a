// Stand-in for Google Play Billing Library (com.android.billingclient.api), written for this project.
package com.android.billingclient.api;

/** A catalogue product as the older SKU query reports it. */
public final class SkuDetails {
    final PlayStore.Product product;

    /**
     * Built from a product record here, where the library's public constructor takes the product's
     * JSON string.
     */
    SkuDetails(PlayStore.Product product) {
        this.product = product;
    }

    public String getSku() {
        return product.id;
    }

    public String getTitle() {
        return product.title;
    }

    public String getPrice() {
        return product.formattedPrice;
    }

    public String getPriceCurrencyCode() {
        return product.currency;
    }

    public long getPriceAmountMicros() {
        return product.priceMicros;
    }

    @Override
    public String toString() {
        return "SkuDetails: " + product;
    }
}
