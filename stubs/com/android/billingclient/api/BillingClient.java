/*
 * Stand-in for Play Billing's BillingClient, which no registry here serves. It answers unpaid:
 * the purchase flow comes back USER_CANCELED, and no purchase exists unless a test's own call
 * to recordPurchase makes one.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;

        private BillingResponseCode() {}
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";

        private ProductType() {}
    }

    private static final List<Purchase> purchases = new ArrayList<>();
    private static boolean productsAvailable = true;

    /** Records a purchase; only a test calls this. */
    public static void recordPurchase(Purchase purchase) {
        purchases.add(purchase);
    }

    /** Makes the product query answer SERVICE_UNAVAILABLE; only a test calls this. */
    public static void setProductsAvailable(boolean available) {
        productsAvailable = available;
    }

    /** Forgets the recorded purchases and makes the products available again. */
    public static void reset() {
        purchases.clear();
        productsAvailable = true;
    }

    private final PurchasesUpdatedListener listener;
    private boolean connected;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored here, unlike in Play Billing.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /**
     * Succeeds at once and synchronously here, where Play Billing binds to the Play Store service
     * and answers later.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        connected = true;
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public void endConnection() {
        connected = false;
    }

    private BillingResult answer(int code) {
        return new BillingResult(connected ? code : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params,
                                         ProductDetailsResponseListener responseListener) {
        List<ProductDetails> found = new ArrayList<>();
        if (connected && productsAvailable) {
            for (QueryProductDetailsParams.Product product : params.getProductList()) {
                found.add(new ProductDetails(product.getProductId(), product.getProductType()));
            }
        }
        responseListener.onProductDetailsResponse(
                answer(productsAvailable ? BillingResponseCode.OK : BillingResponseCode.SERVICE_UNAVAILABLE), found);
    }

    /**
     * No purchase screen opens here. The listener is told USER_CANCELED with null purchases before
     * this returns, while in Play Billing the user's choice arrives later.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        for (BillingFlowParams.ProductDetailsParams item : params.getProductDetailsParamsList()) {
            Log.d("BillingClient", "launchBillingFlow " + item.getProductDetails().getProductId());
        }
        BillingResult result = answer(BillingResponseCode.OK);
        if (result.getResponseCode() == BillingResponseCode.OK) {
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
        }
        return result;
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        responseListener.onQueryPurchasesResponse(answer(BillingResponseCode.OK),
                connected ? new ArrayList<>(purchases) : new ArrayList<>());
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
                                    AcknowledgePurchaseResponseListener responseListener) {
        for (Purchase purchase : purchases) {
            if (connected && purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                purchase.acknowledge();
            }
        }
        responseListener.onAcknowledgePurchaseResponse(answer(BillingResponseCode.OK));
    }
}
