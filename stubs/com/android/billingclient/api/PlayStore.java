// Stand-in for Google Play Billing Library (com.android.billingclient.api), written for this project.
package com.android.billingclient.api;

import android.util.Log;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import org.json.JSONObject;

/**
 * The Play Store side of the stand-in, shared by every BillingClient of the process (one process is
 * one device with one Play account): the product catalogue and the purchases made.
 *
 * The catalogue is the resource billing-catalogue.properties, one product a line:
 * productId=type,priceMicros,currency,formattedPrice,title with type "inapp" or "subs".
 */
final class PlayStore {
    private static final String TAG = "BillingStandIn";
    private static final SecureRandom RANDOM = new SecureRandom();

    static final class Product {
        final String id;
        final String type;
        final long priceMicros;
        final String currency;
        final String formattedPrice;
        final String title;

        Product(String id, String type, long priceMicros, String currency, String formattedPrice, String title) {
            this.id = id;
            this.type = type;
            this.priceMicros = priceMicros;
            this.currency = currency;
            this.formattedPrice = formattedPrice;
            this.title = title;
        }

        @Override
        public String toString() {
            return "{productId=" + id + ", type=" + type + ", price=" + formattedPrice + " (" + priceMicros + " " + currency + "), title=" + title + "}";
        }
    }

    static final class Record {
        final String productId;
        final String type;
        final String token;
        final String orderId;
        final long purchaseTime;
        final String packageName;
        final String obfuscatedAccountId;
        final String obfuscatedProfileId;
        boolean acknowledged;
        boolean consumed;

        Record(String productId, String type, String token, String orderId, long purchaseTime, String packageName,
               String obfuscatedAccountId, String obfuscatedProfileId) {
            this.productId = productId;
            this.type = type;
            this.token = token;
            this.orderId = orderId;
            this.purchaseTime = purchaseTime;
            this.packageName = packageName;
            this.obfuscatedAccountId = obfuscatedAccountId;
            this.obfuscatedProfileId = obfuscatedProfileId;
        }

        /** full: the purchase form (order id, state, ids); otherwise the history form. */
        String toJson(boolean ack, boolean full) {
            try {
                JSONObject o = new JSONObject();
                if (full) {
                    o.put("orderId", orderId);
                    o.put("packageName", packageName);
                }
                o.put("productId", productId);
                o.put("purchaseTime", purchaseTime);
                if (full) {
                    o.put("purchaseState", 0);
                }
                o.put("purchaseToken", token);
                o.put("quantity", 1);
                if (full) {
                    if (obfuscatedAccountId != null) {
                        o.put("obfuscatedAccountId", obfuscatedAccountId);
                    }
                    if (obfuscatedProfileId != null) {
                        o.put("obfuscatedProfileId", obfuscatedProfileId);
                    }
                    o.put("acknowledged", ack);
                }
                return o.toString();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static Map<String, Product> catalogue;
    /** purchase token -> purchase, in purchase order */
    private static final Map<String, Record> records = new LinkedHashMap<>();
    /** product id -> how many coming purchase flows for it complete */
    private static final Map<String, Integer> completions = new HashMap<>();

    private PlayStore() {
    }

    static synchronized Product product(String id) {
        if (catalogue == null) {
            catalogue = loadCatalogue();
        }
        return id == null ? null : catalogue.get(id);
    }

    private static Map<String, Product> loadCatalogue() {
        Map<String, Product> map = new LinkedHashMap<>();
        Properties props = new Properties();
        try {
            InputStream in = PlayStore.class.getClassLoader().getResourceAsStream("billing-catalogue.properties");
            if (in == null) {
                Log.w(TAG, "no billing-catalogue.properties found: the catalogue is empty");
                return map;
            }
            try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                props.load(reader);
            }
        } catch (Exception e) {
            Log.e(TAG, "cannot read the billing catalogue", e);
            return map;
        }
        for (String id : props.stringPropertyNames()) {
            String[] f = props.getProperty(id).split(",", 5);
            try {
                String type = f[0].trim();
                if (f.length != 5 || !(BillingClient.ProductType.INAPP.equals(type) || BillingClient.ProductType.SUBS.equals(type))) {
                    throw new IllegalArgumentException("expected type,priceMicros,currency,formattedPrice,title");
                }
                map.put(id, new Product(id, type, Long.parseLong(f[1].trim()), f[2].trim(), f[3].trim(), f[4].trim()));
            } catch (Exception e) {
                Log.w(TAG, "catalogue line for " + id + " skipped: " + e.getMessage());
            }
        }
        return map;
    }

    static String offerTokenOf(String productId) {
        return "offer." + productId;
    }

    /** Base64 of the SHA-256 of the JSON: stands where Play puts its RSA signature. */
    static String sign(String json) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(json.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(d);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static synchronized void completeNextPurchase(String productId) {
        completions.merge(productId, 1, Integer::sum);
    }

    /** Takes one completion set for the product, if any. */
    static synchronized boolean takeCompletion(String productId) {
        Integer n = completions.get(productId);
        if (n == null) {
            return false;
        }
        if (n <= 1) {
            completions.remove(productId);
        } else {
            completions.put(productId, n - 1);
        }
        return true;
    }

    /** True when an unconsumed purchase of the product exists. */
    static synchronized boolean owns(String productId) {
        for (Record r : records.values()) {
            if (r.productId.equals(productId) && !r.consumed) {
                return true;
            }
        }
        return false;
    }

    static synchronized Purchase newPurchase(Product p, String packageName, String accountId, String profileId) {
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < 24; i++) {
            token.append((char) ('a' + RANDOM.nextInt(26)));
        }
        token.append(".AO-J1O").append(Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE));
        String orderId = String.format("GPA.%04d-%04d-%04d-%05d", RANDOM.nextInt(10000), RANDOM.nextInt(10000),
                RANDOM.nextInt(10000), RANDOM.nextInt(100000));
        Record r = new Record(p.id, p.type, token.toString(), orderId, System.currentTimeMillis(), packageName,
                accountId, profileId);
        records.put(r.token, r);
        return new Purchase(r);
    }

    /** Unconsumed purchases of a type (every purchase of the type, when type is null). */
    static synchronized List<Purchase> purchases(String type) {
        List<Purchase> list = new ArrayList<>();
        for (Record r : records.values()) {
            if (!r.consumed && (type == null || type.equals(r.type))) {
                list.add(new Purchase(r));
            }
        }
        return list;
    }

    /** The latest purchase per product of the type, consumed ones included. */
    static synchronized List<PurchaseHistoryRecord> history(String type) {
        Map<String, Record> latest = new LinkedHashMap<>();
        for (Record r : records.values()) {
            if (type == null || type.equals(r.type)) {
                latest.put(r.productId, r);
            }
        }
        List<PurchaseHistoryRecord> list = new ArrayList<>();
        for (Record r : latest.values()) {
            list.add(new PurchaseHistoryRecord(r));
        }
        return list;
    }

    static synchronized BillingResult acknowledge(String token) {
        Record r = token == null ? null : records.get(token);
        if (r == null || r.consumed) {
            return new BillingResult(BillingClient.BillingResponseCode.ITEM_NOT_OWNED, "Unknown purchase token: " + token);
        }
        r.acknowledged = true;
        return new BillingResult(BillingClient.BillingResponseCode.OK, "");
    }

    static synchronized BillingResult consume(String token) {
        Record r = token == null ? null : records.get(token);
        if (r == null || r.consumed) {
            return new BillingResult(BillingClient.BillingResponseCode.ITEM_NOT_OWNED, "Unknown purchase token: " + token);
        }
        if (!BillingClient.ProductType.INAPP.equals(r.type)) {
            return new BillingResult(BillingClient.BillingResponseCode.DEVELOPER_ERROR, "Subscriptions cannot be consumed");
        }
        r.consumed = true;
        return new BillingResult(BillingClient.BillingResponseCode.OK, "");
    }
}
