/*
 * Launches MainActivity under Robolectric and checks what onCreate wires up: the player view as
 * the content's first child, billing set up and bound to this activity, and an analytics manager.
 * A second test checks the player's phone-call listener: there is none at the runner's SDK level,
 * and there is one once a player is built with SDK_INT forced to 30.
 */
package com.privozo.zombies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchShowsThePlayerAndSetsUpBillingAndAnalytics() {
        // Cleared first so that the not-null check below proves this launch created the manager,
        // not an earlier test.
        ThinkingAnalyticsMgr.instance = null;
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof SelfUnityPlayer);
        assertTrue(activity.IabSetupSuccess);
        assertSame(activity, NewBillingManager.instance.activity);
        assertNotNull(ThinkingAnalyticsMgr.instance);
    }

    @Test
    public void phoneCallListenerIsRegisteredOnlyBeforeAndroid12() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        assertNull(shadowOf(telephony).getListener());

        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static shared by every later test in this JVM, so it is set back in the
        // finally block even if the constructor throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        try {
            new SelfUnityPlayer(activity);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // The listener found now comes from the player built under SDK 30, since the launched
        // player registered none.
        assertNotNull(shadowOf(telephony).getListener());
    }
}
