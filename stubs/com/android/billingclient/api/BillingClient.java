// Stand-in for Google Play Billing Library (com.android.billingclient.api), written for this project.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Talks to the stand-in Play Store (see PlayStore): products come from the local catalogue, every
 * purchase flow is cancelled by the user unless a test called {@link Stand#completeNextPurchase}
 * for that product first. Every answer arrives on the main looper.
 */
public final class BillingClient {
    private static final String TAG = "BillingStandIn";

    /** Response codes, with the Play Billing Library's values. */
    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        /**
         * The library also defines ERROR (6), which this stub lacks.
         */
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private ProductType() {
        }
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private SkuType() {
        }
    }

    /** Test hooks of the stand-in; nothing in the real library. */
    public static final class Stand {
        private Stand() {
        }

        /** The next purchase flow for productId completes (paid) instead of being cancelled. */
        public static void completeNextPurchase(String productId) {
            PlayStore.completeNextPurchase(productId);
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing here; the library's build() throws unless pending purchases were enabled,
         * while this build() never checks.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            if (context == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(context, listener);
        }
    }

    private final Context context;
    private final PurchasesUpdatedListener purchasesListener;
    private volatile boolean connected;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.purchasesListener = listener;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static BillingResult result(int code, String message) {
        return new BillingResult(code, message);
    }

    private BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "Billing service is not connected");
    }

    public void startConnection(BillingClientStateListener listener) {
        post(() -> {
            // Always connects with OK and never calls onBillingServiceDisconnected, whereas the
            // library binds to the Play Store service and can report setup errors or a lost
            // connection.
            connected = true;
            listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
        });
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        if (!connected) {
            post(() -> listener.onSkuDetailsResponse(disconnected(), null));
            return;
        }
        List<SkuDetails> list = new ArrayList<>();
        for (String id : params.getSkusList()) {
            PlayStore.Product p = PlayStore.product(id);
            if (p != null && p.type.equals(params.getSkuType())) {
                list.add(new SkuDetails(p));
            }
        }
        post(() -> listener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), list));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        if (!connected) {
            post(() -> listener.onProductDetailsResponse(disconnected(), new ArrayList<>()));
            return;
        }
        List<ProductDetails> list = new ArrayList<>();
        for (QueryProductDetailsParams.Product q : params.getProductList()) {
            PlayStore.Product p = PlayStore.product(q.getProductId());
            if (p != null && p.type.equals(q.getProductType())) {
                list.add(new ProductDetails(p));
            }
        }
        post(() -> listener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), list));
    }

    /**
     * Returns OK once the flow is shown; its outcome reaches the PurchasesUpdatedListener: a new
     * purchase when {@link Stand#completeNextPurchase} was called for the product, ITEM_ALREADY_OWNED
     * while an unconsumed purchase of it exists, USER_CANCELED otherwise.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!connected) {
            return disconnected();
        }
        String productId;
        String type;
        if (params.productDetailsParamsList != null && !params.productDetailsParamsList.isEmpty()) {
            BillingFlowParams.ProductDetailsParams pdp = params.productDetailsParamsList.get(0);
            if (pdp.productDetails == null) {
                return result(BillingResponseCode.DEVELOPER_ERROR, "ProductDetails is required");
            }
            productId = pdp.productDetails.getProductId();
            type = pdp.productDetails.getProductType();
            if (ProductType.SUBS.equals(type) && !PlayStore.offerTokenOf(productId).equals(pdp.offerToken)) {
                return result(BillingResponseCode.DEVELOPER_ERROR, "A valid offer token is required for subscriptions");
            }
        } else if (params.skuDetails != null) {
            productId = params.skuDetails.getSku();
            type = params.skuDetails.product.type;
        } else {
            return result(BillingResponseCode.DEVELOPER_ERROR, "No product to purchase");
        }
        PlayStore.Product product = PlayStore.product(productId);
        if (product == null || !product.type.equals(type)) {
            return result(BillingResponseCode.ITEM_UNAVAILABLE, "Item is not available for purchase: " + productId);
        }
        String packageName = activity != null ? activity.getPackageName() : context.getPackageName();
        Log.i(TAG, "purchase flow for " + productId + " (profile " + params.obfuscatedProfileId + ")");
        post(() -> {
            if (PlayStore.owns(productId)) {
                purchasesListener.onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned."), null);
            } else if (PlayStore.takeCompletion(productId)) {
                Purchase purchase = PlayStore.newPurchase(product, packageName, params.obfuscatedAccountId,
                        params.obfuscatedProfileId);
                Log.i(TAG, "purchase completed: " + purchase);
                purchasesListener.onPurchasesUpdated(result(BillingResponseCode.OK, ""),
                        Collections.singletonList(purchase));
            } else {
                purchasesListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "User canceled the purchase"), null);
            }
        });
        return result(BillingResponseCode.OK, "");
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        if (!connected) {
            post(() -> listener.onQueryPurchasesResponse(disconnected(), new ArrayList<>()));
            return;
        }
        List<Purchase> list = PlayStore.purchases(params.getProductType());
        post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), list));
    }

    public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener listener) {
        if (!connected) {
            post(() -> listener.onPurchaseHistoryResponse(disconnected(), null));
            return;
        }
        List<PurchaseHistoryRecord> list = PlayStore.history(params.getProductType());
        post(() -> listener.onPurchaseHistoryResponse(result(BillingResponseCode.OK, ""), list));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        BillingResult res = connected ? PlayStore.acknowledge(params.getPurchaseToken()) : disconnected();
        post(() -> listener.onAcknowledgePurchaseResponse(res));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        BillingResult res = connected ? PlayStore.consume(params.getPurchaseToken()) : disconnected();
        String token = params.getPurchaseToken() == null ? "" : params.getPurchaseToken();
        post(() -> listener.onConsumeResponse(res, token));
    }
}
