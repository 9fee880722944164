/*
 * Static wrapper around the ThinkingAnalytics SDK that takes JSON strings from the game. init
 * reads the app id and server URL from the manifest meta-data and creates the shared SDK instance
 * only when an app id is present. Every other method does nothing until that instance exists.
 * track can take an optional "server_time" in seconds from the data and use it as the event time.
 */
package com.privozo.zombies;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import cn.thinkingdata.android.ThinkingAnalyticsSDK;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class ThinkingAnalyticsMgr {
    static ThinkingAnalyticsSDK instance;
    /**
     * When true, track formats server_time in the device's default zone instead of UTC before
     * reparsing it.
     */
    static boolean  isBeiing;
    public static void init(Context context)
    {
        String APP_ID = "";
        String SERVER_URL_STRING = "";
        try {
            // Any failure here, such as a missing package or a non-string meta-data value, is
            // printed and leaves the ids as empty strings.
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo.metaData != null) {
                APP_ID = (String) appInfo.metaData.get("thinkingdata_app_id");
                SERVER_URL_STRING = (String) appInfo.metaData.get("ta_server_url");
                // The built-in default URL is used only when meta-data exists but ta_server_url is
                // absent or empty.
                if(SERVER_URL_STRING == null || SERVER_URL_STRING.length() == 0){
                    SERVER_URL_STRING = "https://ta-receiver.example";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (APP_ID != null && APP_ID.length() != 0) {

            Log.d("ThinkingAnalyticsMgr",APP_ID+"_"+SERVER_URL_STRING);
            instance = ThinkingAnalyticsSDK.sharedInstance(context, APP_ID, SERVER_URL_STRING);
        }
    }

    /**
     * Null or empty data sends the event with no properties.
     */
    public static void track(String event, String data)
    {
        if(instance != null) {
            JSONObject json = null;
            long server_time = 0;
            Date currentTime = null;

            if(data != null) {
                try {
                    if (data.isEmpty()) {
                    } else {
                        json = new JSONObject(data);
                        // getLong throws when "server_time" is absent. json was already assigned,
                        // so the event is still sent with its properties and no explicit time.
                        // When present, the key is removed so it is not sent as a property.
                        server_time = json.getLong("server_time");
                        if(json.has("server_time")){
                            json.remove("server_time");
                        }
                    }
                } catch (JSONException e) {
                    Log.d("I/Unity", "trackerror: " + e.getMessage());
                }
            }

            if(json == null){
                instance.track(event);
            }else{
                if(server_time > 0) {
                    // Converts seconds to milliseconds, for example 1000 becomes 1000000 ms. sdf
                    // writes the UTC wall-clock time and sdf2 reads it back in the device zone. On
                    // a device at UTC+8 the resulting Date is therefore 8 hours earlier than the
                    // server instant.
                    Date dateFromTimestamp = new Date(server_time * 1000);
                    Log.d("Unityaaa", "本地时间: " + dateFromTimestamp.toString());

                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                    if (!isBeiing) {
                        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                    }

                    // 将UTC时间转换为Date对象，以便后续计算
                    SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

                    try {
                        currentTime = sdf2.parse(sdf.format(dateFromTimestamp));
                    } catch (ParseException e) {
                        Log.d("I/Unity", "ParseException: " + e.getMessage());
                    }
                }

                // currentTime stays null when server_time is not positive or parsing failed, and
                // the SDK then stamps the event itself.
                if(currentTime != null) {
                    Log.d("Unityaaa", "UTC时间: " + currentTime.toString());
                    instance.track(event, json,currentTime);
                }else {
                    instance.track(event, json);
                }
            }

            Log.d("ThinkingAnalyticsMgr","event:"+event+"__data:"+json);
        }
    }

    public static void timeEvent(String event)
    {
        if(instance != null) {
            instance.timeEvent(event);
            Log.d("ThinkingAnalyticsMgr","timeEvent:"+event);
        }
    }

    /**
     * Empty or unparsable data leaves the super properties unchanged.
     */
    public static void setSuperProperties(String data)
    {
        if(instance != null) {
            JSONObject json = null;
            try {
                if (data.isEmpty()) {

                } else {
                    json = new JSONObject(data);
                } 
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if(json != null) {
                instance.setSuperProperties(json);
            }
        }
    }

    public static void setDynamicSuperPropertiesTracker(String jsonStr) {
        if (instance != null) {
            // The SDK calls this back for events. Each call reparses jsonStr and returns null when
            // it is empty or invalid. Otherwise it adds "dynamicTime", the current local time with
            // milliseconds.
            instance.setDynamicSuperPropertiesTracker(new ThinkingAnalyticsSDK.DynamicSuperPropertiesTracker() {
                @Override
                public JSONObject getDynamicSuperProperties() {
                    JSONObject json = null;
                    try {
                        if (jsonStr.isEmpty()) {

                        } else {
                            json = new JSONObject(jsonStr);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (json != null) {
                        String dynamicTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA).format(new Date());
                        try {
                            json.put("dynamicTime", dynamicTime);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    return json;
                }
            });
        }
    }

    public static void login(String distinctId)
    {
        if(instance != null) {
            Log.d("ThinkingAnalyticsMgr","login:"+distinctId);
            instance.login(distinctId);
        }
    }

    public static String getTaDistinctId()
    {
        // Returns "" before init has created the instance.
        String distinctId = "";
        if(instance != null) {
            distinctId = instance.getDistinctId();
        }
        return  distinctId;
    }


    public static void logout()
    {
        if(instance != null) {
            instance.logout();
            Log.d("ThinkingAnalyticsMgr","logout:");
        }
    }
}
