/*
 * Plays NewBillingManager against the BillingClient in this build, whose owned purchases and paid
 * flag are static, like a store account. Each test empties the store, then start launches
 * MainActivity and repeats the Lua side's start-up in its order: user data, product and
 * subscription lists, then detail and purchase queries. What reached Lua is read back from the log
 * lines tagged Unity, and what the account owns is asked of the store directly. Calling start
 * again over the same store plays a restart that must find the earlier purchases.
 */
package com.privozo.zombies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NewBillingManagerTest {
    private static final String USER = "{\"uid\":\"u1\",\"ucid\":\"c1\"}";

    private NewBillingManager billing;

    @Before
    public void startGame() throws Exception {
        // Without this, purchases and the paid flag from an earlier test would still be in the
        // store and would be found by _queryPurchases.
        BillingClient.resetStore();
        billing = start(USER);
    }

    /** Launches MainActivity and plays the Lua side's start-up as the game does. */
    private static NewBillingManager start(String user) throws Exception {
        Robolectric.setupActivity(MainActivity.class);
        NewBillingManager billing = NewBillingManager.instance;
        billing.setUserData(new JSONObject(user));
        // Each sku list is one string with '|' between the names.
        billing.__initProductList("gems|coins|crystals");
        billing._initSubsList("vip_month|vip_year");
        billing._querySkuDetails();
        billing._queryPurchases();
        return billing;
    }

    private static List<JSONObject> luaMessages() throws Exception {
        List<JSONObject> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            // Each message is the JSON after the first ': ' of its log line.
            messages.add(new JSONObject(item.msg.substring(item.msg.indexOf(": ") + 2)));
        }
        return messages;
    }

    private List<Purchase> owned(String skuType) {
        List<Purchase> owned = new ArrayList<>();
        // The store answers before queryPurchasesAsync returns, so the list is already full when
        // it is handed back.
        billing.billingClient.queryPurchasesAsync(skuType, (result, purchases) -> owned.addAll(purchases));
        return owned;
    }

    @Test
    public void detailsArriveForListedProductsAndSubscriptions() {
        assertEquals("gems", billing._getDetails("gems").getSku());
        assertEquals("vip_year", billing._getDetails("vip_year").getSku());
        // A sku that is in neither list gets no details.
        assertNull(billing._getDetails("unlisted"));
    }

    @Test
    public void paidItemReachesLuaWithItsPayload() throws Exception {
        // Only flows started after this are paid; the store answered every earlier one as
        // cancelled.
        BillingClient.setPaid(true);
        billing._purchaseProductId("gems", "{\"uid\":\"u1\",\"ucid\":\"c1\",\"amount\":50}");

        Purchase purchase = owned(BillingClient.SkuType.INAPP).get(0);
        JSONObject message = luaMessages().get(0);
        // The payload's own amount field is expected to come back in the Lua message, next to sku,
        // token, orderId and cmd.
        assertEquals(50, message.getInt("amount"));
        assertEquals("gems", message.getString("sku"));
        assertEquals(purchase.getPurchaseToken(), message.getString("token"));
        assertEquals(purchase.getOrderId(), message.getString("orderId"));
        assertEquals("ANDROID_MESSAGE_VERIFY", message.getString("cmd"));
    }

    @Test
    public void unpaidItemOrOneWithoutDetailsReachesNothing() throws Exception {
        // Unpaid, the store answers USER_CANCELED, and nothing is expected to reach Lua.
        billing._purchaseProductId("gems", USER);
        assertTrue(luaMessages().isEmpty());

        BillingClient.setPaid(true);
        // This flow is paid, but 'unlisted' has no details, so no flow is expected to reach the
        // store; its payload is still kept under that sku.
        billing._purchaseProductId("unlisted", USER);
        assertTrue(owned(BillingClient.SkuType.INAPP).isEmpty());
        assertTrue(luaMessages().isEmpty());
        assertEquals(USER, billing.getPayload("unlisted"));
    }

    @Test
    public void consumeEndsThePurchaseAndAllowsTheNextOne() {
        BillingClient.setPaid(true);
        billing._purchaseProductId("gems", USER);
        // Consuming a sku that is not owned leaves gems owned, so one in-app purchase remains.
        billing.consumePurchaseBySku("coins");
        assertEquals(1, owned(BillingClient.SkuType.INAPP).size());

        billing.consumePurchaseBySku("gems");
        assertTrue(owned(BillingClient.SkuType.INAPP).isEmpty());
        // Consuming also drops the payload kept for that sku.
        assertNull(billing.getPayload("gems"));

        // After the consume, gems can be bought again, and the second purchase is consumed the
        // same way.
        billing._purchaseProductId("gems", USER);
        billing.consumePurchaseBySku("gems");
        assertTrue(owned(BillingClient.SkuType.INAPP).isEmpty());
    }

    @Test
    public void subscriptionChangeReplacesTheOldOne() throws Exception {
        assertTrue(billing.GetSubscriptionsSupported());
        BillingClient.setPaid(true);
        // vip_year is named as the old sku but is not owned; the purchase is still expected to go
        // through and to be acknowledged.
        billing._purchasesSubscription("vip_month", "{\"oldSkus\":\"vip_year\"}");
        Purchase month = owned(BillingClient.SkuType.SUBS).get(0);
        assertTrue(month.isAcknowledged());
        assertEquals("vip_month", luaMessages().get(0).getString("sku"));

        // Of vip_week and vip_month, only vip_month is owned, so its token is expected to go to
        // the store as the old token, which removes it. One subscription, vip_year, is left.
        billing._purchasesSubscription("vip_year", "{\"oldSkus\":\"vip_week|vip_month\",\"level\":7}");
        List<Purchase> subs = owned(BillingClient.SkuType.SUBS);
        assertEquals(1, subs.size());
        assertEquals("vip_year", subs.get(0).getSkus().get(0));
        // vip_month alone gives an empty string, since it is no longer owned. With both names the
        // owned vip_year is found, and the answer is expected to join the replaced sku, the stored
        // payload's level 7, the user's uid and the current token.
        assertEquals("", billing.RestoreSubscription("vip_month"));
        JSONObject restored = new JSONObject(billing.RestoreSubscription("vip_month|vip_year"));
        assertEquals("vip_month", restored.getString("oldSku"));
        assertEquals(7, restored.getInt("level"));
        assertEquals("u1", restored.getString("uid"));
        assertEquals(subs.get(0).getPurchaseToken(), restored.getString("token"));

        // After buying vip_month again with no oldSkus, the vip_year purchase is expected to stay
        // first among the owned subscriptions, with its token unchanged.
        billing._purchasesSubscription("vip_month", "{\"level\":7}");
        assertEquals(subs.get(0).getPurchaseToken(), owned(BillingClient.SkuType.SUBS).get(0).getPurchaseToken());
    }

    @Test
    public void restartGrantsTheUsersItemsAndConsumesOthers() throws Exception {
        // Builds the account that a restart will meet: gems for u1 with a payload, coins for u1
        // with its payload removed, vip_month, and crystals bought after the user changed to u2.
        BillingClient.setPaid(true);
        billing._purchaseProductId("gems", "{\"uid\":\"u1\",\"ucid\":\"c1\",\"amount\":50}");
        billing._purchaseProductId("coins", USER);
        billing.removePayload("coins");
        billing._purchasesSubscription("vip_month", "{\"oldSkus\":\"\"}");
        billing.setUserData(new JSONObject("{\"uid\":\"u2\",\"ucid\":\"c2\"}"));
        billing._purchaseProductId("crystals", "{\"uid\":\"u2\",\"ucid\":\"c2\"}");
        // Cleared so that the checks below see only what the restart sends.
        ShadowLog.clear();

        // Builds a new activity and manager over the same static store, with user u1 again.
        billing = start(USER);

        List<String> sent = new ArrayList<>();
        for (JSONObject message : luaMessages()) {
            sent.add(message.getString("sku"));
        }
        // Expected in purchase order: the two in-app items and the subscription bought for u1 go
        // to Lua, coins even without a payload, while crystals, bought for u2, does not.
        assertEquals(List.of("gems", "coins", "vip_month"), sent);
        // gems still carries the amount 50 from the payload kept before the restart.
        assertEquals(50, luaMessages().get(0).getInt("amount"));
        // Three in-app purchases were owned before the restart and two remain, so one is expected
        // to have been consumed.
        assertEquals(2, owned(BillingClient.SkuType.INAPP).size());
        // The subscription bought before the restart can be restored after it.
        assertEquals("vip_month", new JSONObject(billing.RestoreSubscription("vip_month|vip_year")).getString("sku"));
    }
}
