package com.unity3d.player;

import android.util.Log;

/** Stand-in for Unity's player: each message meant for the game is written to the log under the tag "Unity". */
public class UnityPlayer {
    public static final String TAG = "Unity";

    /**
     * Only logs; Unity would call the method on that object.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, gameObject + "." + method + "(" + message + ")");
    }
}
