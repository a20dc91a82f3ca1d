/*
 * Runs the player's jobs against each app package through UnityHost, which drives the AudioPlayer
 * by method name and reads back the messages Unity would get. Each test builds a fresh host,
 * usually loads a playlist, calls player methods, lets looper time pass, then checks the
 * MediaPlayer's shadow state, the Unity messages, the logs or the notification. Initialize has to
 * come before SetPaths and the other player calls. Before that, calls are only logged.
 */
package pl.weldevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.weldevo.UnityHost.DURATION;

import android.content.Intent;
import android.media.MediaPlayer;
import android.util.Log;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer.State;

/** The jobs of ../shared/JOBS.md, run in both app packages as Unity and Android run them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class JobsTest {
    /**
     * Space-separated view ids of the notification layout's buttons, split by the notification
     * test.
     */
    private static final String BUTTONS = "prevButton playButton stopButton nextButton closeButton openButton";

    /**
     * Every test runs once per package. The "{0}" name puts the package in each test's name.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> apps() {
        return List.of(new Object[] {"fitnessworkoutmusic"}, new Object[] {"relaxingmusiczenmeditation"});
    }

    private final String app;
    private UnityHost host;

    public JobsTest(String app) {
        this.app = app;
    }

    /**
     * A new host per test gives each test its own activity, service and player.
     */
    @Before
    public void open() throws Exception {
        host = new UnityHost(app);
    }

    /**
     * Initialize must come before SetPaths. harmlessMistakesAreOnlyLogged shows that SetPaths sent
     * first is only logged.
     */
    private void load(String songs) throws Exception {
        host.call("Initialize");
        host.call("SetPaths", songs);
    }

    /**
     * Parses the payload of the most recent onGotPlayerInfo message, so it reflects the last info
     * the player pushed, not a fresh query.
     */
    private JSONObject info() throws Exception {
        return new JSONObject(host.last("onGotPlayerInfo"));
    }

    private String song() throws Exception {
        return info().getString("SongName");
    }

    /**
     * Re-inflates the shown notification's layout each time, so it reads the label as it is now.
     */
    private String label() {
        return ((TextView) host.button("playButton")).getText().toString();
    }

    private boolean playing() throws Exception {
        return host.mediaPlayer().isPlaying();
    }

    /**
     * call returns Object, so the boolean results are compared with assertEquals against true
     * rather than assertTrue.
     */
    @Test
    public void startConnectsToTheService() throws Exception {
        host.call("Initialize");
        assertEquals(List.of("MusicPlayer.onReady(true)"), host.unity());
        assertEquals(true, host.call("IsServiceBinded"));
        assertEquals(true, host.call("IsServiceRunning"));
        assertTrue(shadowOf(host.activity.getApplication()).hasReceiverForIntent(new Intent("pl.weldevo.player.boradcastaction")));
    }

    /**
     * Loading a playlist is expected to prepare the first song without starting it.
     */
    @Test
    public void playlistPreparesTheFirstSong() throws Exception {
        load("a.mp3,b.mp3,c.mp3");
        assertEquals("a.mp3", song());
        assertFalse(info().getBoolean("IsPlaying"));
        assertEquals(State.PREPARED, shadowOf(host.mediaPlayer()).getState());
    }

    /**
     * Before SetPaths, GetSongs sends nothing and only logs. Afterwards each name is followed by a
     * colon, so three songs give "a.mp3:b.mp3:c.mp3:".
     */
    @Test
    public void songsAreListedOnceSet() throws Exception {
        host.call("Initialize");
        host.call("GetSongs");
        assertNull(host.last("onGotSongsNames"));
        assertTrue(host.logged("PLAYER", "SongsPath is null"));
        host.call("SetPaths", "a.mp3,b.mp3,c.mp3");
        host.call("GetSongs");
        assertEquals("a.mp3:b.mp3:c.mp3:", host.last("onGotSongsNames"));
    }

    @Test
    public void playTogglesPlayAndPause() throws Exception {
        load("a.mp3,b.mp3");
        host.call("Play");
        assertTrue(playing());
        host.call("Play");
        assertFalse(playing());
    }

    @Test
    public void resumeSendsInfoAndPausePauses() throws Exception {
        load("a.mp3,b.mp3");
        host.call("Resume");
        assertTrue(info().getBoolean("IsPlaying"));
        host.call("Pause");
        assertFalse(playing());
    }

    /**
     * Stop puts the MediaPlayer back in IDLE. The info sent afterwards still names b.mp3, with
     * exactly the values in the expected string. The next Play starts the list again from a.mp3.
     */
    @Test
    public void stopResetsAndPlayStartsTheListAgain() throws Exception {
        load("a.mp3,b.mp3");
        host.call("SkipToNext");
        host.call("Play");
        host.call("Stop");
        assertEquals(State.IDLE, shadowOf(host.mediaPlayer()).getState());
        host.call("GetPlayerInfo");
        assertEquals("{\"SongName\":\"b.mp3\",\"CurrentPosition\":0,\"Duration\":1,\"IsPlaying\":false}", host.last("onGotPlayerInfo"));
        host.call("Play");
        assertEquals("a.mp3", song());
        assertTrue(playing());
    }

    /**
     * With three songs, SkipToPrev from a.mp3 wraps to c.mp3. After Play the loop traces c to b
     * (prev), b to c (next), c to a (next, wrapping) and a to c (prev, wrapping). Playing must
     * stay on throughout.
     */
    @Test
    public void skipsWrapBothWaysAndKeepThePlayingState() throws Exception {
        load("a.mp3,b.mp3,c.mp3");
        host.call("SkipToPrev");
        assertEquals("c.mp3", song());
        assertFalse(playing());
        host.call("Play");
        String[] expected = {"b.mp3", "c.mp3", "a.mp3", "c.mp3"};
        String[] skips = {"SkipToPrev", "SkipToNext", "SkipToNext", "SkipToPrev"};
        for (int i = 0; i < skips.length; i++) {
            host.call(skips[i]);
            assertEquals(skips[i] + " " + i, expected[i], song());
        }
        assertTrue(playing());
    }

    /**
     * received() is drained first so the count covers only messages sent after SkipTo. With
     * DURATION 10000, a fraction of 0.5 gives position 5000.
     */
    @Test
    public void seekGoesToTheFractionAndSendsInfo() throws Exception {
        load("a.mp3");
        host.received();
        host.call("SkipTo", 0.5f);
        assertEquals(DURATION / 2, host.mediaPlayer().getCurrentPosition());
        assertEquals(1, host.received().stream().filter(m -> m.startsWith("MusicPlayer.onGotPlayerInfo(")).count());
    }

    @Test
    public void volumeIsSetOnBothChannels() throws Exception {
        load("a.mp3");
        host.call("SetVolume", 0.3f);
        assertEquals(0.3f, shadowOf(host.mediaPlayer()).getLeftVolume(), 0);
        assertEquals(0.3f, shadowOf(host.mediaPlayer()).getRightVolume(), 0);
    }

    /**
     * The shadow player's position follows the looper clock, so 3000 ms of idling is expected to
     * read back as "3000".
     */
    @Test
    public void currentTimeIsThePosition() throws Exception {
        load("a.mp3");
        host.call("Play");
        host.idle(3000);
        host.call("GetCurrentTime");
        assertEquals("3000", host.last("onGotCurrentTime"));
    }

    @Test
    public void currentNameIsTheLoadedSong() throws Exception {
        load("a.mp3,b.mp3");
        host.call("SkipToNext");
        host.call("GetCurrentName");
        assertEquals("b.mp3", host.last("onGotCurrentName"));
    }

    /**
     * Duration 10000 comes from the media info UnityHost gives every song. Position 1000 is the
     * time idled since Play.
     */
    @Test
    public void playerInfoDescribesThePlayingSong() throws Exception {
        load("a.mp3,b.mp3");
        host.call("Play");
        host.idle(1000);
        host.call("GetPlayerInfo");
        assertEquals("{\"SongName\":\"a.mp3\",\"CurrentPosition\":1000,\"Duration\":10000,\"IsPlaying\":true}", host.last("onGotPlayerInfo"));
    }

    /**
     * The expected list keeps only messages containing "Timer". The remaining time drops by 60000
     * per minute: 150000, 90000, 30000. The two idles add up to the full 150000 ms, so the list
     * ends with an inactive status and onEndTimer(END). The player is then back in IDLE.
     */
    @Test
    public void timerTicksEachMinuteThenStopsThePlayer() throws Exception {
        load("a.mp3,b.mp3");
        host.call("Play");
        host.call("SetTimer", 150000L);
        host.idle(60000);
        host.call("GetTimerStatus");
        host.idle(90000);
        assertEquals(List.of(
                "MusicPlayer.onGotTimerStatus({\"IsActive\":true,\"TimeUntilEnd\":150000})",
                "MusicPlayer.onGotTimerStatus({\"IsActive\":true,\"TimeUntilEnd\":150000})",
                "MusicPlayer.onGotTimerStatus({\"IsActive\":true,\"TimeUntilEnd\":90000})",
                "MusicPlayer.onGotTimerStatus({\"IsActive\":true,\"TimeUntilEnd\":90000})",
                "MusicPlayer.onGotTimerStatus({\"IsActive\":true,\"TimeUntilEnd\":30000})",
                "MusicPlayer.onGotTimerStatus({\"IsActive\":false,\"TimeUntilEnd\":30000})",
                "MusicPlayer.onEndTimer(END)"),
                host.unity().stream().filter(m -> m.contains("Timer")).toList());
        assertEquals(State.IDLE, shadowOf(host.mediaPlayer()).getState());
    }

    /**
     * 180000 ms is longer than the 120000 ms timer, so an onEndTimer here would mean StopTimer did
     * not cancel it.
     */
    @Test
    public void stoppedTimerIsInactiveAndNeverEnds() throws Exception {
        load("a.mp3");
        host.call("SetTimer", 120000L);
        host.call("StopTimer");
        host.call("GetTimerStatus");
        host.idle(180000);
        assertEquals("{\"IsActive\":false,\"TimeUntilEnd\":0}", host.last("onGotTimerStatus"));
        assertNull(host.last("onEndTimer"));
    }

    /**
     * Idling DURATION (10000 ms) finishes a.mp3, and b.mp3 is expected to start playing on its
     * own. The second idle runs b.mp3 out so the list wraps back to a.mp3.
     */
    @Test
    public void finishedSongStartsTheNextWrapping() throws Exception {
        load("a.mp3,b.mp3");
        host.call("Play");
        host.idle(DURATION);
        assertEquals("b.mp3", song());
        assertTrue(info().getBoolean("IsPlaying"));
        // the new song seeks back to 0 10 ms after it starts
        host.idle(DURATION + 10);
        assertEquals("a.mp3", song());
        assertTrue(playing());
    }

    /**
     * Each label is its id with "Button" removed, in upper case; for example, "prevButton" is
     * expected to read "PREV".
     */
    @Test
    public void notificationShowsSixButtonsAndHides() throws Exception {
        load("a.mp3");
        host.call("ShowNotification");
        for (String id : BUTTONS.split(" ")) {
            assertEquals(id.replace("Button", "").toUpperCase(), ((TextView) host.button(id)).getText().toString());
        }
        host.call("HideNotification");
        assertNull(host.notification());
    }

    @Test
    public void notificationNextAndPrevSkip() throws Exception {
        load("a.mp3,b.mp3,c.mp3");
        host.call("ShowNotification");
        host.tap("nextButton");
        assertEquals("b.mp3", song());
        host.tap("prevButton");
        assertEquals("a.mp3", song());
    }

    /**
     * After skipping to b.mp3 the play button toggles its label between PAUSE and PLAY. Stop
     * resets it to PLAY, and the next play restarts the list at a.mp3.
     */
    @Test
    public void notificationPlayLabelFollowsPlayPauseAndStop() throws Exception {
        load("a.mp3,b.mp3");
        host.call("ShowNotification");
        host.tap("nextButton");
        host.tap("playButton");
        assertEquals("PAUSE", label());
        assertTrue(playing());
        host.tap("playButton");
        assertEquals("PLAY", label());
        assertFalse(playing());
        host.tap("playButton");
        host.tap("stopButton");
        assertEquals("PLAY", label());
        assertFalse(playing());
        host.tap("playButton");
        assertEquals("PAUSE", label());
        assertEquals("a.mp3", song());
        assertTrue(playing());
    }

    /**
     * Opening is expected to start the host's own activity class and remove the notification.
     */
    @Test
    public void notificationOpenStartsTheAppAndHides() throws Exception {
        load("a.mp3");
        host.call("ShowNotification");
        host.tap("openButton");
        Intent started = shadowOf(host.activity.getApplication()).getNextStartedActivity();
        assertEquals(host.activity.getClass().getName(), started.getComponent().getClassName());
        assertNull(host.notification());
    }

    @Test
    public void notificationCloseEndsActivityNotificationAndService() throws Exception {
        load("a.mp3");
        host.call("ShowNotification");
        host.tap("closeButton");
        assertTrue(host.activity.isFinishing());
        assertNull(host.notification());
        assertTrue(shadowOf(host.service.get()).isStoppedBySelf());
    }

    /**
     * Exactly one unbound connection and no receiver for the broadcast action left show that Close
     * both unbinds and unregisters.
     */
    @Test
    public void closeStopsTheServiceThenUnbinds() throws Exception {
        load("a.mp3");
        host.call("ShowNotification");
        host.call("Close");
        assertNull(host.notification());
        assertTrue(shadowOf(host.service.get()).isStoppedBySelf());
        assertEquals(false, host.call("IsServiceBinded"));
        assertEquals(1, shadowOf(host.activity.getApplication()).getUnboundServiceConnections().size());
        assertFalse(shadowOf(host.activity.getApplication()).hasReceiverForIntent(new Intent("pl.weldevo.player.boradcastaction")));
    }

    /**
     * Unbinding by hand first must keep Close from unbinding a second time, so the count stays at
     * 1.
     */
    @Test
    public void closeAfterUnbindServiceUnbindsOnce() throws Exception {
        host.call("Initialize");
        host.call("unbindService");
        host.call("Close");
        assertEquals(false, host.call("IsServiceBinded"));
        assertEquals(1, shadowOf(host.activity.getApplication()).getUnboundServiceConnections().size());
    }

    /**
     * Reads the private field by reflection, so renaming isPlayInBackgroundAllowed in AudioPlayer
     * breaks this test.
     */
    @Test
    public void backgroundPlayFlagIsStored() throws Exception {
        host.call("SetBackgroundPlay", true);
        Field flag = host.player.getClass().getDeclaredField("isPlayInBackgroundAllowed");
        flag.setAccessible(true);
        assertTrue(flag.getBoolean(host.player));
    }

    /**
     * The MediaPlayer is captured before destroy so its END state can still be checked. After
     * 180000 ms, longer than the 120000 ms timer, Unity must have received nothing new.
     */
    @Test
    public void destroyedServiceReleasesPlayerNotificationAndTimer() throws Exception {
        load("a.mp3");
        host.call("Play");
        host.call("ShowNotification");
        host.call("SetTimer", 120000L);
        MediaPlayer player = host.mediaPlayer();
        host.service.destroy();
        assertEquals(State.END, shadowOf(player).getState());
        assertNull(host.notification());
        int sent = host.unity().size();
        host.idle(180000);
        assertEquals(sent, host.unity().size());
    }

    /**
     * Play and SetPaths before Initialize log the unbound state, and Play with no paths logs
     * "ERROR". Skips with no paths and an empty SetPaths end with an error-level log. Through all
     * of this Unity gets only onReady, and a later valid SetPaths still loads b.mp3.
     */
    @Test
    public void harmlessMistakesAreOnlyLogged() throws Exception {
        host.call("Play");
        host.call("SetPaths", "a.mp3");
        assertTrue(host.logged("PLAYER", "isServiceBinded: false what: PLAY_PAUSE_SONG"));
        host.call("Initialize");
        host.call("Play");
        assertTrue(host.logged("PLAYER", "ERROR"));
        host.call("SkipToNext");
        host.call("SkipToPrev");
        host.call("SetPaths", "");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("PLAYER");
        assertEquals(Log.ERROR, logs.get(logs.size() - 1).type);
        host.call("SkipToNext");
        assertEquals(List.of("MusicPlayer.onReady(true)"), host.unity());
        host.call("SetPaths", "b.mp3");
        assertEquals("b.mp3", song());
    }
}
