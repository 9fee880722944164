/*
 * Connects the Google Play Billing client for the game activity, loads product and subscription
 * details, and launches purchases that carry the player's uid and ucid from UserData. Callers
 * first register pipe-separated product ids with __initProductList and _initSubsList, then call
 * _querySkuDetails; the purchase methods return quietly for any sku whose details have not arrived
 * yet. Each launch stores a JSON payload in SharedPreferences under the sku. Completed purchases,
 * whether new through onPurchasesUpdated or existing through _queryPurchases, pass through
 * onPurchaseFinished and verifyPurchasePaid, which send a verify message to Lua. One-time products
 * then wait in waitConsume until consumePurchaseBySku consumes them and deletes their payload.
 */
package com.privozo.zombies;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NewBillingManager implements PurchasesUpdatedListener {

    /**
     * Payload store in the private "Zombies_Purchases" file: keys are skus and values are payload
     * JSON strings. One editor is reused for every write.
     */
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor sharedPreferencesEditor;
    /**
     * One-time purchases that have been reported to Lua but not yet consumed, keyed by their first
     * sku. verifyPurchasePaid creates it on first use, so it can be null.
     */
    private Hashtable<String, Purchase> waitConsume;

    /**
     * Owned subscriptions keyed by first sku. Each _queryPurchases call replaces it with an empty
     * table, which the async subscription query then refills. _purchasesSubscription and
     * RestoreSubscription read it to find the purchase token of an owned plan.
     */
    private Hashtable<String, Purchase> subsBoughtList;
    /**
     * Sku of the subscription being replaced by the current upgrade. _initSubsList resets it to
     * "". verifyPurchasePaid drops this sku from subsBoughtList when the new subscription arrives.
     */
    private String oldSubsSku;

    private JSONObject UserData;

    MainActivity activity;
    private String prefName = "Zombies_Purchases";
    public static NewBillingManager instance;

    BillingClient billingClient;
    /**
     * Filled asynchronously by both queries in _querySkuDetails, in-app and subscription skus
     * mixed in one map.
     */
    Map<String, SkuDetails> skuDetailMap = new HashMap<>();
    List<String> skuList;
    List<String> subsList;

    /**
     * The static instance points at the most recently constructed manager.
     */
    public NewBillingManager(MainActivity _activity) {
        instance= this;
        activity = _activity;
        Init();
    }

    public void Init() {
        sharedPreferences = activity.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        sharedPreferencesEditor = sharedPreferences.edit();

        skuList = new ArrayList<>();
        subsList = new ArrayList<>();

        // The listener is this object, so every purchase result from launchBillingFlow arrives in
        // onPurchasesUpdated. enablePendingPurchases lets the library return PENDING purchases,
        // which the query callbacks only log.
        billingClient = BillingClient.newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        // The connection is asynchronous: only an OK setup sets activity.IabSetupSuccess, and a
        // later disconnect is only logged.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult _billingResult) {
                int responseCode = _billingResult.getResponseCode();
                Log.d("newbilling", "BillingSetupResponseCode: " + responseCode);
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready.
                    Log.d("newbilling", "onBillingSetupFinished: ");
                    activity.IabSetupSuccess =true;
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d("newbilling", "onBillingServiceDisconnected: ");
            }
        });
    }
    public void setUserData(JSONObject data){
        this.UserData = data;
    }

    /**
     * commit writes synchronously. A second purchase of the same sku overwrites the earlier
     * payload.
     */
    public void savePayload(String sku, String value) {
        Log.d("newbilling", "savePayload:" + value);
        sharedPreferencesEditor.putString(sku, value);
        sharedPreferencesEditor.commit();
    }

    public void removePayload(String sku) {
        sharedPreferencesEditor.remove(sku);
        sharedPreferencesEditor.commit();
    }

    public String getPayload(String sku) {
        // Returns null when no payload is stored for the sku.
        return sharedPreferences.getString(sku, null);
    }

    public void showPayLoad(String sku) {
        String payload = getPayload(sku);
        if (payload != null)
            Log.d("newbilling", "PayLoad in sharedPreferences:" + sku + "_" + payload);
    }

    /**
     * split takes a regex, so the pipe is escaped; unescaped it would split between every
     * character. Duplicates are skipped, for example "a|b|a" adds only a and b. Any payload
     * already stored for a sku is logged.
     */
    public void __initProductList(String _list) {
        String[] list = _list.split("\\|");
        for (int i = 0; i < list.length; i++) {
            String sku = list[i];
            if (!skuList.contains(sku)) {
                skuList.add(sku);
                showPayLoad(sku);
            }
        }
    }

    /**
     * Same parsing as __initProductList. It also resets oldSubsSku to "", so this must run before
     * a subscription purchase reads it.
     */
    public void _initSubsList(String _list) {
        String[] list = _list.split("\\|");
        for (int i = 0; i < list.length; i++) {
            String sku = list[i];
            if (!subsList.contains(sku)) {
                subsList.add(sku);
            }
        }
        oldSubsSku = "";
    }

    /**
     * Sends two independent async queries, one for in-app skus and one for subscription skus.
     * Either may finish first. A response with a null list leaves the map as it was.
     */
    public void _querySkuDetails() {
        Log.d("newbilling", "_querySkuDetails: " + skuList.size());
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(
                            BillingResult billingResult,
                            List<SkuDetails> skuDetailsList) {

                        if (skuDetailsList != null) {
                            for (int i = 0; i < skuDetailsList.size(); i++) {
                                SkuDetails skuDetail = skuDetailsList.get(i);
                                skuDetailMap.put(skuDetail.getSku(), skuDetail);
                            }
                        }
                    }
                });

        SkuDetailsParams.Builder subsParam = SkuDetailsParams.newBuilder();
        subsParam.setSkusList(subsList).setType(BillingClient.SkuType.SUBS);
        billingClient.querySkuDetailsAsync(subsParam.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(
                            BillingResult billingResult,
                            List<SkuDetails> skuDetailsList) {
                        if (skuDetailsList != null) {
                            for (int i = 0; i < skuDetailsList.size(); i++) {
                                SkuDetails skuDetail = skuDetailsList.get(i);
                                skuDetailMap.put(skuDetail.getSku(), skuDetail);
                            }
                        }
                    }
                });
    }

    public void _queryPurchases() {
        Log.d("newbilling", "_queryPurchases: ");
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP,
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(
                            BillingResult billingResult,
                            List<Purchase> purchasesList) {

                        // For in-app items, a PURCHASED entry whose payload matches the current
                        // user goes through onPurchaseFinished and waits in waitConsume. Any other
                        // PURCHASED entry is consumed at once without notifying Lua. Pending and
                        // unspecified entries are only logged.
                        for (Purchase purchase : purchasesList) {
                            int state = purchase.getPurchaseState();
                            Log.d("newbilling", "_queryPurchases: " + purchase.toString() + "__" + state);

                            if (state == Purchase.PurchaseState.PURCHASED) {
                                String payload = GetPurchasePayload(purchase);
                                if (payload !=null && !payload.isEmpty() && equalsDeveloperPayload(payload)) {
                                    onPurchaseFinished(purchase);
                                } else {
                                    consumePurchase(purchase);
                                }
                            } else if (state == Purchase.PurchaseState.PENDING) {
                                Log.d("newbilling", "state: PurchaseState.PENDING");
                            } else if (state == Purchase.PurchaseState.UNSPECIFIED_STATE) {
                                Log.d("newbilling", "state: PurchaseState.UNSPECIFIED_STATE");
                            }
                        }
                    }
                });

        // The table is emptied before the async callback runs, so it is briefly empty until
        // verifyPurchasePaid refills it.
        subsBoughtList = new Hashtable<>();
        billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS,
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(
                            BillingResult billingResult,
                            List<Purchase> purchasesList) {
                        // Only purchases whose first sku is in subsList are handled. An owned
                        // subscription whose payload does not match the current user is neither
                        // reported nor added to subsBoughtList.
                        for (Purchase purchase : purchasesList) {
                            String sku = purchase.getSkus().get(0);
                            int state = purchase.getPurchaseState();

                            Log.d("newbilling", "_queryPurchases: " + purchase.toString() + "__" + state);
                            if (subsList.contains(sku)) {
                                if (state == Purchase.PurchaseState.PURCHASED) {
                                    String payload = GetPurchasePayload(purchase);
                                    if (equalsDeveloperPayload(payload)) {
                                        onPurchaseFinished(purchase);
                                    }
                                } else if (state == Purchase.PurchaseState.PENDING) {
                                    Log.d("newbilling", "subs_state: PurchaseState.PENDING");
                                } else if (state == Purchase.PurchaseState.UNSPECIFIED_STATE) {
                                    Log.d("newbilling", "subs_state: PurchaseState.UNSPECIFIED_STATE");
                                }
                            }
                        }
                    }
                });
    }

    public void _purchaseProductId(String sku, String paramObj) {
        String uid = "";
        String ucid = "";
        Log.d("newbilling", "_purchaseProductId: ." + sku + "__" + paramObj);
        // The payload is saved before the details check, so it stays stored even when the method
        // returns without launching.
        savePayload(sku,paramObj);

        SkuDetails skuDetails = _getDetails(sku);
        if (skuDetails == null) {
            return;
        }
        // If UserData lacks uid or ucid, the exception is logged and empty strings are sent as the
        // ids. ucid goes in as the account id and uid as the profile id, which is the mapping
        // GetPurchasePayload reads back.
        try {
            uid = UserData.getString("uid");
            ucid = UserData.getString("ucid");
        } catch (JSONException e) {
            Log.d("newbilling", "JSONException: Parse userData1 " + e);
        }
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .setObfuscatedAccountId(ucid)
                .setObfuscatedProfileId(uid)
                .build();
        //launchBillingFlow
        billingClient.launchBillingFlow(activity, flowParams);
    }

    /**
     * Returns without a purchase when subscriptions are unsupported.
     */
    public void _purchasesSubscription(String sku, String paramObj) {
        if (!GetSubscriptionsSupported()) {
            return;
        }
        Log.d("newbilling", "_purchasesSubscription: ." + sku + "__" + paramObj);
        try {
            // paramObj must be JSON containing "oldSkus". Otherwise getString throws, the catch
            // logs it, and nothing launches.
            JSONObject extra = new JSONObject(paramObj);
            String old_sku_list = extra.getString("oldSkus");
            String old_purchase_token = "";
            if (old_sku_list != null && !old_sku_list.isEmpty()) {
                extra.remove("oldSkus");
                // Takes the first listed sku that is currently owned. For example, with "s1|s2"
                // and only s2 in subsBoughtList, oldSubsSku becomes s2 and its token is replaced.
                // When none is owned, oldSubsSku keeps its earlier value.
                String[] sku_list = old_sku_list.split("\\|");
                Log.d("newbilling", "sku_list.length = " + sku_list.length);
                Log.d("newbilling", "subsBoughtList.length = " + subsBoughtList.toString());
                if (sku_list.length > 0) {
                    for (String skuHistory : sku_list) {
                        if (subsBoughtList.containsKey(skuHistory)) {
                            Purchase historyPurchase = subsBoughtList.get(skuHistory);
                            oldSubsSku = skuHistory;
                            old_purchase_token = historyPurchase.getPurchaseToken();
                            break;
                        }
                    }
                }
            }

            SkuDetails skuDetails = _getDetails(sku);
            Log.d("newbilling", "old_token: ." + old_purchase_token);
            if (skuDetails == null) {
                return;
            }

            String uid = UserData.getString("uid");
            String ucid= UserData.getString("ucid");
            // An old token turns the flow into a subscription change that replaces that purchase.
            // Without one, it is a plain new subscription.
            BillingFlowParams flowParams =
                    (old_purchase_token != null && !old_purchase_token.isEmpty())
                            ? BillingFlowParams.newBuilder()
                            .setSkuDetails(skuDetails)
                            .setObfuscatedAccountId(ucid)
                            .setObfuscatedProfileId(uid)
                            .setSubscriptionUpdateParams(
                                    BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                            .setOldSkuPurchaseToken(old_purchase_token)
                                            .build())
                            .build()
                            : BillingFlowParams.newBuilder()
                            .setSkuDetails(skuDetails)
                            .setObfuscatedAccountId(ucid)
                            .setObfuscatedProfileId(uid)
                            .build();

            //Save payload
            if (!oldSubsSku.isEmpty()) {
                extra.put("oldSku", oldSubsSku);
            }
            // The stored payload is paramObj without "oldSkus", plus oldSku, sku, uid and ucid.
            // equalsDeveloperPayload and verifyPurchasePaid later read this JSON back.
            extra.put("sku", sku);
            extra.put("uid", uid);
            extra.put("ucid", ucid);

            savePayload(sku, extra.toString());

            //launchBillingFlow
            billingClient.launchBillingFlow(activity, flowParams);

            Log.d("newbilling", "BillingFlowParams: oldSubsToken = " + old_purchase_token);
        } catch (JSONException e) {
            Log.d("newbilling", "JSONException: Parse userData2 " + e);
        } catch (Exception e) {
            Log.d("newbilling", "Exception:" + e);
        }
    }

    /**
     * Returns the payload of the first listed sku found in subsBoughtList, with sku and token
     * added, as a JSON string. It returns "" when no listed sku is owned or the payload does not
     * parse.
     */
    public String RestoreSubscription(String sku_list){
        Purchase historyPurchase =null;
        if (sku_list != null && !sku_list.isEmpty()) {
            String[] skus = sku_list.split("\\|");
            if (skus.length > 0) {
                for (String skuHistory : skus) {
                    if (subsBoughtList.containsKey(skuHistory)) {
                        historyPurchase = subsBoughtList.get(skuHistory);
                        break;
                    }
                }
            }
        }
        String extra="";
        if (historyPurchase != null) {
            String sku = historyPurchase.getSkus().get(0);
            String purchaseToken= historyPurchase.getPurchaseToken();
            String payload = GetPurchasePayload(historyPurchase);
            try {
                JSONObject userData = new JSONObject(payload);
                userData.put("sku",sku);
                userData.put("token",purchaseToken);
                extra = userData.toString();
                Log.d("RestoreSubscription", extra);
            } catch (JSONException e) {
                Log.d("newbilling", "JSONException: " + e);
            }
        }
        return extra;
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        Log.d("newbilling", "BillingResultResponseCode: " + responseCode);
        // Only an OK result with a non-null list is processed. Cancellations and errors are only
        // logged.
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                    Log.d("newbilling", "onPurchasesUpdated: " + purchase.toString());
                    onPurchaseFinished(purchase);
                }
            }
        }
    }

    /**
     * Consumes only a purchase that verifyPurchasePaid has put in waitConsume and that is not a
     * subscription. Any other sku is a no-op.
     */
    public void consumePurchaseBySku(String sku) {
        Purchase purchase = null;
        if (waitConsume != null && waitConsume.containsKey(sku)) {
            purchase = waitConsume.get(sku);
        }
        if (purchase != null) {
            if (GetPurchaseType(purchase) == 0) {
                consumePurchase(purchase);
            }
        }
    }

    private void onPurchaseFinished(Purchase purchase) {
        AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // 处理购买和授予权利的逻辑
                    Log.d("newbilling", "onAcknowledgePurchaseResponse: " + purchase.toString());
                    verifyPurchasePaid(purchase);
                } else {
                    // 处理异常
                    Log.d("newbilling", "onAcknowledgePurchaseResponse Error");
                }
            }
        };

        // Unacknowledged subscriptions are acknowledged first, and Lua hears about them only after
        // an OK response. Everything else goes to verification directly. One-time products are not
        // acknowledged here because consuming them later also acknowledges them.
        if (GetPurchaseType(purchase) == 1 && !purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, listener);
        } else {
            verifyPurchasePaid(purchase);
        }
    }

    public void consumePurchase(Purchase purchase) {
        Log.d("newbilling", "consumePurchase: " + purchase.toString());
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String outToken) {
                // On success the purchase leaves waitConsume and its stored payload is deleted. On
                // failure both stay, so consumePurchaseBySku can try again.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d("newbilling", "consumePurchase:success ");
                    String sku = purchase.getSkus().get(0);
                    if (waitConsume != null && waitConsume.containsKey(sku)) {
                        waitConsume.remove(sku);
                    }
                    removePayload(sku);
                } else {
                    // Handle error responses.
                    Log.d("newbilling", "consumePurchase: fail" + billingResult.getDebugMessage());
                }
            }
        };
        billingClient.consumeAsync(consumeParams, listener);
    }

    private void verifyPurchasePaid(ArrayList<Purchase> _list) {
        for (int i = 0; i < _list.size(); i++) {
            verifyPurchasePaid(_list.get(i));
        }
    }

    private void verifyPurchasePaid(Purchase purchase) {
        String sku = purchase.getSkus().get(0);
        // Type 0 purchases queue in waitConsume, and the first Purchase stored for a sku is kept.
        // Subscriptions go into subsBoughtList after the replaced plan in oldSubsSku is dropped,
        // but only when the table already existed.
        if (GetPurchaseType(purchase) == 0) {
            if (waitConsume == null) {
                waitConsume = new Hashtable<>();
            }
            if (!waitConsume.containsKey(sku)) {
                waitConsume.put(sku, purchase);
            }
        } else {
            if (subsBoughtList == null) {
                subsBoughtList = new Hashtable<String, Purchase>();
            } else {
                if (oldSubsSku != null && !oldSubsSku.isEmpty()) {
                    if (subsBoughtList != null && subsBoughtList.containsKey(oldSubsSku)) {
                        subsBoughtList.remove(oldSubsSku);
                    }
                }
            }
            if (!subsBoughtList.containsKey(sku)) {
                subsBoughtList.put(sku, purchase);
            }
        }
        String orderId = purchase.getOrderId();
        String token = purchase.getPurchaseToken();
        String payload = GetPurchasePayload(purchase);
        Log.d("newbilling", "verifyPurchasePaid: " + purchase.toString() + "    payload:" + payload);
        // The Lua message is the payload JSON plus sku, token, orderId and cmd
        // "ANDROID_MESSAGE_VERIFY". If the payload does not parse, the exception is swallowed and
        // no message is sent.
        try {
            JSONObject userData = new JSONObject(payload);
            userData.put("sku", sku);
            userData.put("token", token);
            userData.put("orderId", orderId);
            userData.put("cmd", "ANDROID_MESSAGE_VERIFY");

            activity.SendMessageToLua(userData.toString());

        } catch (JSONException e) {
        }
    }

    /**
     * Returns true only when the payload's uid and ucid both equal those in UserData. A null,
     * empty or unparsable payload, or a missing key, yields false.
     */
    private boolean equalsDeveloperPayload(String payload) {
        if (payload != null && !payload.isEmpty()) {
            try {
                JSONObject userData = new JSONObject(payload);
                String uid = userData.getString("uid");
                String ucid = userData.getString("ucid");
                String userUid = UserData.getString("uid");
                String userUcid = UserData.getString("ucid");
                if (userUid.equals(uid) && userUcid.equals(ucid)) {
                    return true;
                }
            } catch (JSONException e) {
                Log.d("newbilling", "JSONException: Parse userData3 " + e);
            }
        }
        return false;
    }

    public String GetPurchasePayload(Purchase purchase) {

        String payload = getPayload(purchase.getSkus().get(0));
        Log.d("newbilling", "GetPurchasePayload :" + payload);

        if (payload==null || payload.isEmpty()) {
            AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
            if (accountIdentifiers != null) {
                String ucid = accountIdentifiers.getObfuscatedAccountId();
                String uid = accountIdentifiers.getObfuscatedProfileId();
                Log.d("newbilling", "getObfuscatedProfileId uid :" + uid);
                if (ucid != null && uid != null) {
                    try {
                        JSONObject userData = new JSONObject();
                        // The purchase flows set uid as the profile id and ucid as the account id.
                        userData.put("uid", uid);
                        userData.put("ucid", ucid);
                        payload = userData.toString();
                    } catch (JSONException e) {
                        Log.d("newbilling", "JSONException: Parse userData4 " + e);
                    }
                }
            }
        }

        Log.d("newbilling", "GetPurchasePayload : " + payload);
        return payload;
    }

    /**
     * Classifies by the first sku only: 1 when that sku is in subsList, otherwise 0. The result is
     * therefore wrong until _initSubsList has run.
     */
    public int GetPurchaseType(Purchase purchase) {
        String sku = purchase.getSkus().get(0);
        if (subsList.contains(sku)) {
            return 1;
        } else {
            return 0;
        }
    }

    public boolean GetSubscriptionsSupported() {
        BillingResult billingResult =
                billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.w("newbilling", "areSubscriptionsSupported() got an error response: "
                    + billingResult.getResponseCode());
        }
        return billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    /**
     * Returns null until _querySkuDetails has delivered details for this id.
     */
    public SkuDetails _getDetails(String _productID) {
        if (skuDetailMap.containsKey(_productID)) {
            return skuDetailMap.get(_productID);
        }
        return null;
    }
}
