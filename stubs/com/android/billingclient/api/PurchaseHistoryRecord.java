// Stand-in for Google Play Billing Library (com.android.billingclient.api), written for this project.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

/** The most recent purchase of a product, consumed or not. */
public final class PurchaseHistoryRecord {
    private final PlayStore.Record record;

    PurchaseHistoryRecord(PlayStore.Record record) {
        this.record = record;
    }

    public List<String> getProducts() {
        return Collections.singletonList(record.productId);
    }

    public String getOriginalJson() {
        return record.toJson(false, false);
    }

    public long getPurchaseTime() {
        return record.purchaseTime;
    }

    public String getPurchaseToken() {
        return record.token;
    }

    public String getSignature() {
        return PlayStore.sign(getOriginalJson());
    }

    @Override
    public String toString() {
        return "PurchaseHistoryRecord. Json: " + getOriginalJson();
    }
}
