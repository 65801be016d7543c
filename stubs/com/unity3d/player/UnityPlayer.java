// Stand-in for Unity's com.unity3d.player.UnityPlayer: Unity hosts these plug-ins and is not rebuilt; this logs each message that a plug-in sends to the game.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static final String TAG = "UnityPlayer";

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, gameObject + "." + method + "(" + message + ")");
    }
}
