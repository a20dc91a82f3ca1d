/*
 * Shared string keys that tie the bridge, the notification and the service together. AudioPlayer
 * filters broadcasts on BROADCAST_ACTION, reads the MESSAGE_TYPE extra and matches it against
 * MessageType. Both broadcasts and Messenger bundles carry their payload under MESSAGE_KEY. Status
 * and JsonValues group further fixed text values.
 */
package pl.weldevo.relaxingmusiczenmeditation;

public class Constants {
    /**
     * Boolean extra key put on every notification button intent, next to an "action" extra that
     * names the button.
     */
    public static final String Action = "Action";
    public static final String TAG = "PLAYER";
    public static final String BROADCAST_ACTION = "pl.weldevo.player.boradcastaction";
    /**
     * Package set on the binding intent in AudioPlayer.bindService.
     */
    public static final String PACKAGE = "pl.weldevo.backgroundplayer";
    public static final String MESSAGE_KEY = "pl.weldevo.player.key";
    public static final String MESSAGE_TYPE = "pl.weldevo.player.type";

    /**
     * Values must stay distinct, since AudioPlayer switches on them; two equal values would be
     * duplicate case labels and fail to compile.
     */
    public static class MessageType {
        public static final String TIME = "pl.weldevo.player.type.time";
        public static final String SONG_NAME = "pl.weldevo.player.songname";
        public static final String SONGS = "pl.weldevo.player.songs";
        public static final String EXIT = "pl.weldevo.player.close";
        public static final String INFO = "pl.weldevo.player.info";
        public static final String TIMER_STATUS = "pl.weldevo.timer.status";
        public static final String END_TIMER = "pl.weldevo.timer.endtimer";
    }

    public static class Status {
        public static final String READY = "Ready";
        public static final String DISCONNECTED = "Disconnected";
        public static final String ON_PAUSE = "OnPause";
        public static final String ON_STOP = "OnStop";
        public static final String PLAYING = "Playing";
    }

    public static class JsonValues {
        public static final String IsPlaying = "IsPlaying";
        public static final String SongName = "SongName";
        public static final String CurrentTime = "CurrentPosition";
        public static final String SongDuration = "Duration";
        public static final String TimerStatus = "IsActive";
        public static final String TimeUntilStop = "TimeUntilEnd";
    }
}
