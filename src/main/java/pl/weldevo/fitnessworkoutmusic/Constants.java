/*
 * Holds the shared string keys for the player: the broadcast action and extra names, the message
 * type values that AudioPlayer's receiver switches on, status labels and JSON field names.
 * AudioPlayer's receiver uses literal strings equal to these values rather than the constants, so
 * a change here must be made there too.
 */
package pl.weldevo.fitnessworkoutmusic;

public class Constants
{
    public static final String TAG = "PLAYER";
    /**
     * An extra key that marks intents fired by notification buttons, which MediaPlayerNotification
     * sets to true.
     */
    public static final String Action = "Action";
    /**
     * Equals the literal passed to setPackage in AudioPlayer.bindService.
     */
    public static final String PACKAGE = "pl.weldevo.backgroundplayer";
    /**
     * The receiver's IntentFilter matches this exact string, so the sender must use it byte for
     * byte.
     */
    public static final String BROADCAST_ACTION = "pl.weldevo.player.boradcastaction";

    public static final String MESSAGE_TYPE = "pl.weldevo.player.type";
    public static final String MESSAGE_KEY = "pl.weldevo.player.key";

    public static class MessageType
    {
        /**
         * Built from MESSAGE_TYPE, so it is "pl.weldevo.player.type.time"; the other types use
         * independent prefixes.
         */
        public static final String TIME = MESSAGE_TYPE + ".time";
        /**
         * Each value must equal a case label in AudioPlayer's receiver switch, or that broadcast
         * is only logged as unsupported.
         */
        public static final String SONG_NAME = "pl.weldevo.player.songname";
        public static final String SONGS = "pl.weldevo.player.songs";
        public static final String EXIT = "pl.weldevo.player.close";
        public static final String INFO = "pl.weldevo.player.info";
        public static final String TIMER_STATUS = "pl.weldevo.timer.status";
        public static final String END_TIMER = "pl.weldevo.timer.endtimer";
    }

    public static class Status
    {
        /**
         * String labels for player state; these are plain text values, not enum constants.
         */
        public static final String PLAYING = "Playing";
        public static final String ON_PAUSE = "OnPause";
        public static final String ON_STOP = "OnStop";
        public static final String READY = "Ready";
        public static final String DISCONNECTED = "Disconnected";
    }

    public static class JsonValues
    {
        /**
         * Field names for JSON, grouped by their value strings.
         */
        public static final String SongDuration = "Duration";
        public static final String CurrentTime = "CurrentPosition";
        public static final String IsPlaying = "IsPlaying";
        public static final String SongName = "SongName";
        public static final String TimerStatus = "IsActive";
        public static final String TimeUntilStop = "TimeUntilEnd";
    }

}
