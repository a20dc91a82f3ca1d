package pl.weldevo;

import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Android hands each receiver a copy of a broadcast Intent; Robolectric hands over the sent object
 * itself, which MusicService reuses. Registered in robolectric.properties.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class CopyingBroadcasts extends ShadowContextImpl {
    @Implementation
    @Override
    protected void sendBroadcast(Intent intent) {
        // Each receiver gets a new Intent copied from the sent one, so MusicService's later
        // changes to its reused Intent cannot reach it.
        super.sendBroadcast(new Intent(intent));
    }
}
