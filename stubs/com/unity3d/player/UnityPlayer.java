package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for the Unity engine's player class (the engine itself is not part of this project).
 * UnitySendMessage logs what the Unity scene would receive, under the tag "Unity".
 */
public class UnityPlayer {
    public static final String TAG = "Unity";

    public static void UnitySendMessage(String gameObject, String method, String message) {
        // Only logs; the real UnitySendMessage hands the message to the named GameObject in the
        // engine.
        Log.i(TAG, gameObject + "." + method + "(" + message + ")");
    }
}
