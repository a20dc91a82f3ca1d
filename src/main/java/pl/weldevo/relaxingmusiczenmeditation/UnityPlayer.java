/*
 * Declares the activity that openActionClick launches, a UnityPlayerActivity subclass that adds no
 * behaviour of its own.
 */
package pl.weldevo.relaxingmusiczenmeditation;

import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

/**
 * Default activity of unity.
 */
public class UnityPlayer extends UnityPlayerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
