/*
 * Checks ThinkingAnalyticsMgr against the ThinkingAnalyticsSDK in this build, which logs each
 * event it builds under its own tag; events parses those lines back into JSON in send order. Each
 * test starts from a forgotten SDK instance, no manager and a freshly launched MainActivity, whose
 * onCreate runs init. One test moves the default time zone, so the zone is put back after every
 * test.
 */
package com.privozo.zombies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import cn.thinkingdata.android.ThinkingAnalyticsSDK;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ThinkingAnalyticsMgrTest {
    /**
     * Read when JUnit builds the test object, which it does for each test, so this is the zone
     * before any test changed it.
     */
    private final TimeZone deviceZone = TimeZone.getDefault();
    private Activity activity;

    @Before
    public void startGame() {
        // SDK instances are kept per app id in a static map, so without the reset, super
        // properties, timed events and a login from an earlier test would carry over.
        ThinkingAnalyticsSDK.reset();
        ThinkingAnalyticsMgr.instance = null;
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(deviceZone);
    }

    /** The events that the SDK would have sent, in order. */
    private static List<JSONObject> events() throws Exception {
        List<JSONObject> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ThinkingAnalyticsSDK")) {
            events.add(new JSONObject(item.msg.substring(item.msg.indexOf(": ") + 2)));
        }
        return events;
    }

    private static JSONObject properties(int index) throws Exception {
        return events().get(index).getJSONObject("properties");
    }

    @Test
    public void serverTimeBecomesTheEventTimeInUtcClockAndLeavesTheProperties() throws Exception {
        // Shanghai is UTC+8 with no daylight saving, so a time left in the device zone would
        // differ from UTC by eight hours.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        ThinkingAnalyticsMgr.track("level_up", "{\"server_time\":1700000000,\"level\":3}");
        ThinkingAnalyticsMgr.track("open", null);
        ThinkingAnalyticsMgr.track("close", "");

        // 1700000000 s is 2023-11-14 22:13:20 UTC. The SDK formats the time in the default zone,
        // where that instant reads 2023-11-15 06:13:20, so the manager is expected to shift the
        // time so that the UTC clock is printed.
        assertEquals("2023-11-14 22:13:20.000", events().get(0).getString("#time"));
        // server_time is expected to be gone from the properties, leaving only level.
        assertEquals("{\"level\":3}", properties(0).toString());
        assertEquals("open", events().get(1).getString("#event_name"));
        // A null and an empty property string both give an empty properties object.
        assertEquals(0, properties(1).length());
        assertEquals(0, properties(2).length());
    }

    @Test
    public void timedEventsAndSuperPropertiesReachLaterEvents() throws Exception {
        ThinkingAnalyticsMgr.timeEvent("battle");
        // In Robolectric's paused looper mode this also advances SystemClock, so the timed start
        // lies 3000 ms back and #duration is 3000 / 1000 = 3.0.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        ThinkingAnalyticsMgr.setSuperProperties("{\"channel\":\"play\"}");
        ThinkingAnalyticsMgr.setDynamicSuperPropertiesTracker("{\"hp\":9}");
        ThinkingAnalyticsMgr.track("battle", "{\"wave\":2}");

        JSONObject battle = properties(0);
        assertEquals(3.0, battle.getDouble("#duration"), 0.001);
        assertEquals("play", battle.getString("channel"));
        assertEquals(9, battle.getInt("hp"));
        // Besides the given hp, the dynamic properties are expected to carry a dynamicTime key.
        assertTrue(battle.has("dynamicTime"));
        assertEquals(2, battle.getInt("wave"));

        // With empty strings, channel stays because the SDK merges super properties. The dynamic
        // tracker is expected to be cleared, and #duration is gone because the first track used up
        // the timed start.
        ThinkingAnalyticsMgr.setSuperProperties("");
        ThinkingAnalyticsMgr.setDynamicSuperPropertiesTracker("");
        ThinkingAnalyticsMgr.track("battle", null);
        assertEquals("{\"channel\":\"play\"}", properties(1).toString());
    }

    @Test
    public void loginAndLogoutChangeTheAccountOnLaterEvents() throws Exception {
        ThinkingAnalyticsMgr.login("player-7");
        ThinkingAnalyticsMgr.track("shop", null);
        ThinkingAnalyticsMgr.logout();
        ThinkingAnalyticsMgr.track("shop", null);

        assertEquals("player-7", events().get(0).getString("#account_id"));
        // Events carry the same distinct id that getTaDistinctId gives.
        assertEquals(ThinkingAnalyticsMgr.getTaDistinctId(), events().get(0).getString("#distinct_id"));
        // After logout the SDK puts a null account id, and org.json's put with a null value
        // removes the key, so the key is absent.
        assertFalse(events().get(1).has("#account_id"));
    }

    @Test
    public void withoutAnAppIdEveryCallIsANoOp() throws Exception {
        ThinkingAnalyticsMgr.instance = null;
        // Removes the app id from the manifest meta-data that Robolectric serves, so the init
        // below finds none.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData.remove("thinkingdata_app_id");
        ThinkingAnalyticsMgr.init(activity);

        ThinkingAnalyticsMgr.login("player-7");
        ThinkingAnalyticsMgr.timeEvent("battle");
        ThinkingAnalyticsMgr.track("battle", "{\"wave\":2}");
        // No event is logged, and the distinct id is the empty string.
        assertTrue(events().isEmpty());
        assertEquals("", ThinkingAnalyticsMgr.getTaDistinctId());
    }
}
