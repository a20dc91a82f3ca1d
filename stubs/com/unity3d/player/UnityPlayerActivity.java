package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's activity (the engine itself is not part of this project): a plain
 * Activity, so that the apps' UnityPlayer activities open on an Android host.
 */
public class UnityPlayerActivity extends Activity {
}
