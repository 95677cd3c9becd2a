// Stand-in for Google Play Billing Library (com.android.billingclient.api), written for this project.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

/** A snapshot of one purchase held by the stand-in store. */
public final class Purchase {
    private final PlayStore.Record record;
    private final boolean acknowledged;

    Purchase(PlayStore.Record record) {
        this.record = record;
        this.acknowledged = record.acknowledged;
    }

    public String getOrderId() {
        return record.orderId;
    }

    public String getPurchaseToken() {
        return record.token;
    }

    public String getSignature() {
        return PlayStore.sign(getOriginalJson());
    }

    public String getOriginalJson() {
        return record.toJson(acknowledged, true);
    }

    public long getPurchaseTime() {
        return record.purchaseTime;
    }

    public List<String> getProducts() {
        return Collections.singletonList(record.productId);
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    /** Null when the flow set neither id, as on Play. */
    public AccountIdentifiers getAccountIdentifiers() {
        if (record.obfuscatedAccountId == null && record.obfuscatedProfileId == null) {
            return null;
        }
        return new AccountIdentifiers(record.obfuscatedProfileId);
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + getOriginalJson();
    }
}
