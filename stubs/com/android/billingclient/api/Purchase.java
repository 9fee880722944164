// Stand-in for Google Play Billing library 4 (the Play Store's billing service is not here): a purchase that
// the store made; it makes only paid ones.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;

public class Purchase {
    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    final String type;
    boolean acknowledged;
    private final String sku;
    private final String purchaseToken;
    private final String orderId;
    private final AccountIdentifiers accountIdentifiers;

    Purchase(String sku, String type, String purchaseToken, String orderId, AccountIdentifiers accountIdentifiers) {
        this.sku = sku;
        this.type = type;
        this.purchaseToken = purchaseToken;
        this.orderId = orderId;
        this.accountIdentifiers = accountIdentifiers;
    }

    /**
     * Always PURCHASED in this stub; a real purchase can also report PENDING or UNSPECIFIED_STATE.
     */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public ArrayList<String> getSkus() {
        return new ArrayList<>(Collections.singletonList(sku));
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getOrderId() {
        return orderId;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public AccountIdentifiers getAccountIdentifiers() {
        return accountIdentifiers;
    }

    @Override
    public String toString() {
        return "Purchase{sku=" + sku + ", type=" + type + ", orderId=" + orderId + ", token=" + purchaseToken
                + ", acknowledged=" + acknowledged + "}";
    }
}
