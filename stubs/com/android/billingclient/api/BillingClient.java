// Stand-in for Google Play Billing library 4 (the Play Store's billing service is not here): a small store
// whose state is static, like the Play account, so that a new client (a restart) sees what an
// earlier one bought. A purchase flow answers unpaid unless a test's own call set it paid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";
    }

    private static final BillingResult OK_RESULT = new BillingResult(BillingResponseCode.OK, "");

    private static final List<Purchase> owned = new ArrayList<>();
    private static boolean paid;
    private static int orders;

    /** For a test's own call only: whether the following purchase flows are paid. */
    public static void setPaid(boolean pay) {
        paid = pay;
    }

    /** For tests: an empty, unpaid store, as for a new account. */
    public static void resetStore() {
        owned.clear();
        paid = false;
    }

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Calls back at once with OK, before returning; the real client binds to the Play service
        // and answers later, and can also report a disconnect, which this stub never does.
        stateListener.onBillingSetupFinished(OK_RESULT);
    }

    public BillingResult isFeatureSupported(String feature) {
        return new BillingResult(FeatureType.SUBSCRIPTIONS.equals(feature)
                ? BillingResponseCode.OK : BillingResponseCode.FEATURE_NOT_SUPPORTED, feature);
    }

    /**
     * Makes details for every requested sku without checking that it exists, while the real store
     * returns only products set up for the app.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skus) {
            details.add(new SkuDetails(sku, params.type));
        }
        detailsListener.onSkuDetailsResponse(OK_RESULT, details);
    }

    /**
     * Answers the listener before returning, with no purchase screen; the real flow shows Play's
     * UI and reports through the listener afterwards.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!paid) {
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "unpaid"), null);
        } else {
            owned.remove(find(params.oldSkuPurchaseToken));
            Purchase purchase = new Purchase(params.skuDetails.sku, params.skuDetails.type,
                    UUID.randomUUID().toString(), "GPA.stand-in-" + (++orders),
                    new AccountIdentifiers(params.accountId, params.profileId));
            owned.add(purchase);
            listener.onPurchasesUpdated(OK_RESULT, Collections.singletonList(purchase));
        }
        return OK_RESULT;
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener purchasesListener) {
        List<Purchase> list = new ArrayList<>();
        for (Purchase purchase : owned) {
            if (purchase.type.equals(skuType)) {
                list.add(purchase);
            }
        }
        purchasesListener.onQueryPurchasesResponse(OK_RESULT, list);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener ackListener) {
        Purchase purchase = find(params.purchaseToken);
        if (purchase != null) {
            purchase.acknowledged = true;
        }
        ackListener.onAcknowledgePurchaseResponse(ownedResult(purchase));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        Purchase purchase = find(params.purchaseToken);
        owned.remove(purchase);
        consumeListener.onConsumeResponse(ownedResult(purchase), params.purchaseToken);
    }

    private static Purchase find(String token) {
        for (Purchase purchase : owned) {
            if (purchase.getPurchaseToken().equals(token)) {
                return purchase;
            }
        }
        return null;
    }

    private static BillingResult ownedResult(Purchase purchase) {
        return purchase != null ? OK_RESULT
                : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "no owned purchase has this token");
    }
}
