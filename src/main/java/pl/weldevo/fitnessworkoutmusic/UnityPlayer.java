/*
 * Activity that the notification's open action launches. It adds nothing to Unity's player
 * activity.
 */
package pl.weldevo.fitnessworkoutmusic;

import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

public class UnityPlayer extends UnityPlayerActivity {
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
	}
}
