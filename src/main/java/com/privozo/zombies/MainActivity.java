package com.privozo.zombies;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

/**
 * The game's start: shows the Unity player, then sets up analytics and billing for the Lua side.
 */
public class MainActivity extends Activity {
    /**
     * Set by NewBillingManager once the billing client is connected.
     */
    public boolean IabSetupSuccess;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new SelfUnityPlayer(this));
        ThinkingAnalyticsMgr.init(this);
        new NewBillingManager(this);
    }

    /**
     * Hands a JSON message to the game's Lua code through its bridge object.
     */
    public void SendMessageToLua(String json) {
        UnityPlayer.UnitySendMessage("LuaBridge", "OnAndroidMessage", json);
    }
}
