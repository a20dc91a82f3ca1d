/*
 * Runs a fixed script of player calls against one app package, printing each call with the Unity
 * messages it caused. The app and playlist come from the "app" and "songs" system properties, with
 * defaults. The script follows the player's life from Initialize to Close, with a minute idled so
 * the timer ticks.
 */
package pl.weldevo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The Unity script's part for one app, with Robolectric as the Android host:
 * mvn -B test -Dtest=UnityExample -Dapp=fitnessworkoutmusic [-Dsongs=a.mp3,b.mp3,c.mp3]
 * Prints every call and the messages Unity receives for it.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    private UnityHost host;

    @Test
    public void run() throws Exception {
        host = new UnityHost(System.getProperty("app", "fitnessworkoutmusic"));
        System.out.println("== " + host.player.getClass().getName());
        call("Initialize");
        call("SetPaths", System.getProperty("songs", "a.mp3,b.mp3,c.mp3"));
        call("Play");
        call("ShowNotification");
        call("SkipToNext");
        call("GetPlayerInfo");
        call("SkipToPrev");
        call("GetPlayerInfo");
        call("SkipTo", 0.5f);
        call("SetVolume", 0.3f);
        call("GetCurrentTime");
        call("GetCurrentName");
        call("GetSongs");
        call("SetTimer", 150000L);
        host.idle(60000);
        // Shows the timer messages sent during the idle minute, which belong to no call.
        System.out.println("(a minute passes) " + host.received());
        call("GetTimerStatus");
        call("StopTimer");
        call("GetTimerStatus");
        call("Pause");
        call("Resume");
        call("Stop");
        call("GetPlayerInfo");
        call("Close");
        System.out.println("IsServiceBinded() = " + host.call("IsServiceBinded"));
    }

    /**
     * Prints only the first argument, which is enough because each call in the script takes at
     * most one.
     */
    private void call(String method, Object... args) throws Exception {
        host.call(method, args);
        System.out.println(method + (args.length == 0 ? "()" : "(" + args[0] + ")") + " " + host.received());
    }
}
