package pl.weldevo.relaxingmusiczenmeditation;

/**
 * These enum is responsible for the
 * communication with the player when the app is activated.
 */

public enum ServiceActions {
    /**
     * Clients send ordinal() as Message.what, so the order of these constants is part of the
     * protocol.
     */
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
