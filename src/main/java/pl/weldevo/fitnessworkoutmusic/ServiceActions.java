/*
 * Commands a bound client sends to MusicService. Each ordinal is the Message.what value, so the
 * order of the constants matters.
 */
package pl.weldevo.fitnessworkoutmusic;

public enum ServiceActions {
    SET_SONGS,
    SHOW_NOTIFICATION,
    HIDE_NOTIFICATION,
    PLAY_PAUSE_SONG,
    PLAY_SONG,
    PAUSE_SONG,
    STOP_SONG,
    SKIP_PREV,
    SKIP_NEXT,
    GET_CURRENT_POSITION,
    GET_SONG_NAME,
    GET_SONGS,
    SET_VOLUME,
    SET_TIMER,
    STOP_TIMER,
    GET_TIMER_STATUS,
    CLOSE,
    PLAYER_INFO,
    SKIP_TO
}
