// Stand-in for Unity's UnityPlayer: the Unity engine is not rebuilt here. It is an empty view that
// registers the call-state listener the player uses to pause on calls, and logs each message that
// the engine would hand to a game object.
package com.unity3d.player;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public UnityPlayer(Context context) {
        super(context);
        addPhoneCallListener();
    }

    protected void addPhoneCallListener() {
        TelephonyManager telephony = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        telephony.listen(new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String phoneNumber) {
                Log.d("Unity", "call state: " + state);
            }
        }, PhoneStateListener.LISTEN_CALL_STATE);
    }

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.d("Unity", gameObject + "." + methodName + ": " + message);
    }
}
