/*
 * Unity player that skips registering the phone-call listener on Android 12 (API level S) and
 * later, and keeps the base behavior on older versions.
 */
package com.privozo.zombies;

import android.content.Context;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

public class SelfUnityPlayer extends UnityPlayer {
    public SelfUnityPlayer(Context context) {
        super(context);
    }

    @Override
    protected void addPhoneCallListener() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return;
        }
        super.addPhoneCallListener();
    }
}
