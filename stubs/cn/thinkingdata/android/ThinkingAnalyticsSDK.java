// Stand-in for the ThinkingData analytics SDK, which is not served here and whose receiver is not
// here: each track builds the event that would be sent and logs it as one line instead.
package cn.thinkingdata.android;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ThinkingAnalyticsSDK {
    public interface DynamicSuperPropertiesTracker {
        JSONObject getDynamicSuperProperties();
    }

    private static final Map<String, ThinkingAnalyticsSDK> instances = new HashMap<>();

    private final String appId;
    private final String serverUrl;
    private final String distinctId = UUID.randomUUID().toString();
    private String accountId;
    private final JSONObject superProperties = new JSONObject();
    private DynamicSuperPropertiesTracker dynamicTracker;
    private final Map<String, Long> timedEvents = new HashMap<>();

    private ThinkingAnalyticsSDK(String appId, String serverUrl) {
        this.appId = appId;
        this.serverUrl = serverUrl;
    }

    /**
     * The context is ignored in this stub, so nothing is kept on the device between instances, and
     * each new instance gets a fresh random distinct id.
     */
    public static synchronized ThinkingAnalyticsSDK sharedInstance(Context context, String appId, String serverUrl) {
        ThinkingAnalyticsSDK instance = instances.get(appId);
        if (instance == null) {
            instance = new ThinkingAnalyticsSDK(appId, serverUrl);
            instances.put(appId, instance);
        }
        return instance;
    }

    /** For tests: forgets every instance, as a new install would. */
    public static synchronized void reset() {
        instances.clear();
    }

    public void track(String eventName) {
        track(eventName, null, new Date());
    }

    public void track(String eventName, JSONObject properties) {
        track(eventName, properties, new Date());
    }

    public void track(String eventName, JSONObject properties, Date time) {
        try {
            JSONObject merged = new JSONObject();
            putAll(merged, superProperties);
            putAll(merged, dynamicTracker == null ? null : dynamicTracker.getDynamicSuperProperties());
            putAll(merged, properties);
            Long start = timedEvents.remove(eventName);
            if (start != null) {
                merged.put("#duration", (SystemClock.elapsedRealtime() - start) / 1000.0);
            }
            JSONObject event = new JSONObject();
            event.put("#event_name", eventName);
            event.put("#time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(time));
            event.put("#distinct_id", distinctId);
            event.put("#account_id", accountId);
            event.put("properties", merged);
            Log.i("ThinkingAnalyticsSDK", appId + " -> " + serverUrl + ": " + event);
        } catch (JSONException e) {
            Log.w("ThinkingAnalyticsSDK", "event not built: " + e);
        }
    }

    public void timeEvent(String eventName) {
        timedEvents.put(eventName, SystemClock.elapsedRealtime());
    }

    public void setSuperProperties(JSONObject properties) {
        try {
            putAll(superProperties, properties);
        } catch (JSONException e) {
            Log.w("ThinkingAnalyticsSDK", "super properties not set: " + e);
        }
    }

    public void setDynamicSuperPropertiesTracker(DynamicSuperPropertiesTracker tracker) {
        dynamicTracker = tracker;
    }

    public void login(String accountId) {
        this.accountId = accountId;
    }

    public void logout() {
        accountId = null;
    }

    public String getDistinctId() {
        return distinctId;
    }

    private static void putAll(JSONObject target, JSONObject source) throws JSONException {
        if (source != null) {
            for (Iterator<String> keys = source.keys(); keys.hasNext(); ) {
                String key = keys.next();
                target.put(key, source.get(key));
            }
        }
    }
}
