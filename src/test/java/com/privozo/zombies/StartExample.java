/*
 * Prints a line marked '==' for each step and asserts nothing, so it shows what happened without
 * checking it. The billing calls follow the Lua side's order: start-up, buying, consuming and
 * changing a subscription. The analytics calls then log in, set static and dynamic super
 * properties, time and track an event, log out and track once more.
 */
package com.privozo.zombies;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example, not run by the plain test command (see README): launches MainActivity under
 * Robolectric with the real manifest, then plays the game's Lua side once. Nothing is paid, so the
 * store cancels the purchase flows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void playOnce() throws Exception {
        System.out.println("== launching MainActivity");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        System.out.println("== billing set up: " + activity.IabSetupSuccess);

        NewBillingManager billing = NewBillingManager.instance;
        billing.setUserData(new JSONObject("{\"uid\":\"1001\",\"ucid\":\"c-1001\"}"));
        billing.__initProductList("gems_100|gems_500");
        billing._initSubsList("vip_month|vip_year");
        billing._querySkuDetails();
        billing._queryPurchases();
        System.out.println("== details of gems_100: " + (billing._getDetails("gems_100") != null));
        // Unpaid, so the store cancels this flow, and the consume below finds no gems_100
        // purchase.
        billing._purchaseProductId("gems_100", "{\"uid\":\"1001\",\"ucid\":\"c-1001\",\"amount\":100}");
        billing.consumePurchaseBySku("gems_100");
        billing._purchasesSubscription("vip_month", "{\"oldSkus\":\"vip_year\"}");
        // With no subscription owned, the billing tests expect an empty string in this case,
        // printed here as ''.
        System.out.println("== restored subscription: '" + billing.RestoreSubscription("vip_month|vip_year") + "'");

        ThinkingAnalyticsMgr.login("1001");
        ThinkingAnalyticsMgr.setSuperProperties("{\"channel\":\"play\"}");
        ThinkingAnalyticsMgr.setDynamicSuperPropertiesTracker("{\"hp\":80}");
        ThinkingAnalyticsMgr.timeEvent("battle");
        // server_time is the current Unix time in seconds, the milliseconds divided by 1000; for
        // example, 1700000000123 gives 1700000000.
        ThinkingAnalyticsMgr.track("battle", "{\"wave\":3,\"server_time\":" + System.currentTimeMillis() / 1000 + "}");
        System.out.println("== analytics distinct id: " + ThinkingAnalyticsMgr.getTaDistinctId());
        ThinkingAnalyticsMgr.logout();
        // Tracked after logout, so the event has no account id; the empty properties string gives
        // an empty properties object, as the analytics tests show.
        ThinkingAnalyticsMgr.track("leave", "");
    }
}
