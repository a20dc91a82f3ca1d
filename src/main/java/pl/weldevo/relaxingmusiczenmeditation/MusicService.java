/*
 * Plays music from the app's assets as a bound Android service. It takes commands in two ways: as
 * Messenger messages whose what field indexes ServiceActions, and as started intents with an
 * "action" extra sent from the notification buttons. A song list arrives as a comma-separated
 * string and is stored in SongsPaths. One shared ListIterator walks that list, and
 * currentDirection records which way the cursor last moved, so that next and previous skips land
 * on the neighbouring song. State is reported back by broadcasting one reused intent, whose type
 * extra tells receivers how to read its key extra (often a JSON string). An optional
 * CountDownTimer stops and resets the player when it runs out.
 */
package pl.weldevo.relaxingmusiczenmeditation;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ListIterator;

import org.json.JSONException;
import org.json.JSONObject;

public class MusicService extends Service implements MediaPlayer.OnCompletionListener {

    /**
     * Shared by every send method below; each send overwrites the type extra, and most also
     * overwrite the key extra, before broadcasting.
     */
    private Intent intent = new Intent("pl.weldevo.player.boradcastaction");
    /**
     * Asset-relative file names as split from the SET_SONGS string; null until the first list
     * arrives.
     */
    protected ArrayList<String> SongsPaths;

    protected MediaPlayer mediaPlayer;
    protected MediaPlayerNotification playerNotification;
    /**
     * Cursor over SongsPaths shared by setSong and the skip methods; it sits between elements, so
     * which neighbour is the current song depends on currentDirection.
     */
    protected ListIterator<String> iterator;

    /**
     * NEXT after a forward next() call and PREV after a previous() call; it tells the skip methods
     * whether the current song lies before or after the cursor.
     */
    protected SkipDirection currentDirection;
    protected String currentSongFileName;
    // Set true if the player song is prepared
    protected boolean isPlayerPrepared;
    // Set true if the player song is stopped
    protected boolean isPlayerStopped;
    /**
     * Sleep timer created by setTimer; it is replaced on each call and cancelled by stopTimer or
     * onDestroy.
     */
    protected CountDownTimer timer;
    // millis until end of timer
    protected long timeUntilStop;
    /**
     * True from setTimer until the countdown finishes or stopTimer cancels it.
     */
    protected boolean isTimerActive;

    public MusicService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The player and notification are created only on the first bind, so later binds reuse
        // them; clients reach the service only through mMessenger's binder.
        if (mediaPlayer == null) {
            // if its create new media player
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                // Returning true marks every error as handled, so MediaPlayer does not go on to
                // call onCompletion and a failure does not advance the playlist.
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    // Function to handle player errors
                    return true;
                }
            });
            //create notification object
            playerNotification = new MediaPlayerNotification(this, this.getClass());
        }
        // return binder of incoming handler
        return mMessenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one without an "action" extra, does nothing here; an IOException from
        // opening an asset during a skip is only printed.
        try {
            // try handle notification intent
            handleNotificationClick(intent);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Cancelling the timer here keeps its onFinish from running later on a player that has
        // already been released.
        Log.i("PLAYER", "onDestroy");
        //close notification
        if (playerNotification != null)
            playerNotification.closeNotification();
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }
        if (timer != null)
            timer.cancel();
        super.onDestroy();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        //setting next song
        try {
            // Passing true forces the next song to start, because a player that has just completed
            // no longer reports isPlaying.
            setAndPlayNextSong(true);
            sendPlayerInfo();
        } catch (IOException e) {
            Log.e("PLAYER", e.getMessage());
        }
    }

    //region SEND METHODS

    private void sendPlayerTime() {
        // Sends the playback position in milliseconds as an int extra.
        if (mediaPlayer == null)
            return;
        intent.putExtra("pl.weldevo.player.type", "pl.weldevo.player.type.time");
        intent.putExtra("pl.weldevo.player.key", mediaPlayer.getCurrentPosition());
        sendBroadcast(intent);
    }

    private void sendSongName() {
        // Set up data to brodcast receiver
        intent.putExtra("pl.weldevo.player.type", "pl.weldevo.player.songname");
        intent.putExtra("pl.weldevo.player.key", currentSongFileName);
        // send broadcast
        sendBroadcast(intent);
    }

    private void sendSongs() {
        if (SongsPaths == null)
            Log.i("PLAYER", "SongsPath is null");
        else {
            // Appends a colon after every name, e.g. [a.mp3, b.mp3] becomes "a.mp3:b.mp3:"; with a
            // null list nothing is broadcast.
            StringBuilder songsBuilder = new StringBuilder();
            for (String i : SongsPaths) {
                songsBuilder.append(i).append(":");
            }
            // Set up data to brodcast receiver
            intent.putExtra("pl.weldevo.player.type", "pl.weldevo.player.songs");
            intent.putExtra("pl.weldevo.player.key", songsBuilder.toString());
            // send broadcast
            sendBroadcast(intent);
        }
    }

    /**
     * Sets only the type; the key extra keeps whatever an earlier send left on the shared intent.
     */
    private void sendCloseRequest() {
        // Set up data to brodcast receiver
        intent.putExtra("pl.weldevo.player.type", "pl.weldevo.player.close");
        // send broadcast
        sendBroadcast(intent);
    }

    private void sendTimerStatus() {
        // Reports whether the timer runs, plus the milliseconds left, as a JSON string with keys
        // IsActive and TimeUntilEnd; timeUntilStop only changes once a minute, on each tick.
        JSONObject timerInfo = new JSONObject();
        try {
            timerInfo.put("IsActive", isTimerActive);
            timerInfo.put("TimeUntilEnd", timeUntilStop);
        } catch (JSONException e) {
            Log.e("PLAYER", e.getMessage());
            return;
        }
        // Set up data to brodcast receiver
        intent.putExtra("pl.weldevo.player.type", "pl.weldevo.timer.status");
        intent.putExtra("pl.weldevo.player.key", timerInfo.toString());

        Log.i("PLAYER", timerInfo.toString());
        // send broadcast
        sendBroadcast(intent);
    }

    private void sendPlayerInfo() {
        JSONObject playerInfo = new JSONObject();
        try {
            playerInfo.put("SongName", currentSongFileName);
            // When stopped, or when the position equals the duration at the end of a track, fixed
            // values are sent instead; e.g. position 180000 of 180000 reports 0 of 1.
            if (!isPlayerStopped && mediaPlayer.getCurrentPosition() != mediaPlayer.getDuration() ){
                playerInfo.put("CurrentPosition", mediaPlayer.getCurrentPosition());
                playerInfo.put("Duration", mediaPlayer.getDuration());
            } else {
                playerInfo.put("CurrentPosition", 0);
                playerInfo.put("Duration", 1);
            }
            playerInfo.put("IsPlaying", mediaPlayer.isPlaying());
        } catch (JSONException | IllegalStateException e) {
            Log.e("PLAYER", e.getMessage());
            return;
        }
        // Set up data to player info brodcast receiver
        intent.putExtra("pl.weldevo.player.type", "pl.weldevo.player.info");
        intent.putExtra("pl.weldevo.player.key", playerInfo.toString());
        // send broadcast
        sendBroadcast(intent);
    }

    /**
     * Sent after the final status broadcast, so receivers see IsActive false before the end
     * notice.
     */
    private void sendOnFinishTimer() {
        // Set up data to brodcast receiver
        intent.putExtra("pl.weldevo.player.type", "pl.weldevo.timer.endtimer");
        // send broadcast
        sendBroadcast(intent);
    }

    //endregion

    private void showNotification() {
        //Show notification
        playerNotification.showNotification();
    }

    private void hideNotification() {
        //Delete notification
        playerNotification.closeNotification();
    }

    private void stopSong() {
        //Stop player and reset them
        mediaPlayer.stop();
        // After reset the player holds no data source, so isPlayerStopped makes the next
        // play/pause reload the list from its first song through setSong.
        mediaPlayer.reset();
        isPlayerStopped = true;
    }

    private void playPauseSong() {
        // A stopped player is reloaded first; the isPlayerPrepared flag, set by the onPrepared
        // callback, then gates the toggle.
        if (isPlayerStopped) {
            setSong();
            isPlayerStopped = false;
        }

        if (isPlayerPrepared)
            if (mediaPlayer.isPlaying())
                mediaPlayer.pause();
            else
                mediaPlayer.start();
        else
            Log.e("PLAYER", "ERROR");
    }

    private void playSong() {
        // Only an idle or paused player is started; if it is already playing, the call does
        // nothing and sends nothing.
        if (!mediaPlayer.isPlaying()) {
            mediaPlayer.start();
            sendPlayerInfo();
        }
    }

    private void pauseSong() {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    private void setSong() {

        // Always restarts from the first entry, with a fresh iterator and a stopped, reset player;
        // a null or empty list returns with the player untouched.
        if (SongsPaths == null || SongsPaths.size() == 0) {
            return;
        }
        iterator = SongsPaths.listIterator();

        //Set first song
        if (iterator.hasNext()) {

            try {
                mediaPlayer.stop();
                mediaPlayer.reset();

                currentSongFileName = iterator.next();

                // Names are opened from the app's assets; MediaPlayer allows the descriptor to be
                // closed as soon as setDataSource returns, which the finally block does.
                AssetFileDescriptor afd = getBaseContext().getAssets().openFd(currentSongFileName);

                try {
                    mediaPlayer.setDataSource(afd.getFileDescriptor(),
                            afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }

            } catch (IOException e) {
                Log.e("PLAYER", e.getMessage());
                // the cursor sits just after the song that failed to open
                currentDirection = SkipDirection.NEXT;
                return;
            }
            try {
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        isPlayerPrepared = true;
                        sendPlayerInfo();
                    }
                });
                // prepare() loads the song synchronously without starting it; an IOException is
                // only logged, and the completion listener and direction are still set afterwards.
                mediaPlayer.prepare();

            } catch (IOException e) {
                Log.e("PLAYER", e.getMessage());
            }
            mediaPlayer.setOnCompletionListener(this);
            // The cursor now sits just after the first song, which is what NEXT means to the skip
            // methods.
            currentDirection = SkipDirection.NEXT;
        }
    }

    private void stopTimer() {
        // Acts only once a timer has been created; no status is broadcast here.
        if (timer != null) {
            timer.cancel();
            timeUntilStop = 0;
            isTimerActive = false;
        }
    }

    private void setSong(String songsList) {

        // Entries are separated by commas, e.g. "a.mp3,b.mp3" gives two names; the whole list is
        // replaced and its first song loaded, not started.
        String[] paths = songsList.split(",");
        if (paths.length == 0) {
            Log.e("PLAYER", "Songs is null");
        } else {
            SongsPaths = new ArrayList<>(Arrays.asList(paths));
            setSong();
        }
    }

    private void skipNext() {
        try {
            nextActionClick();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void skipPrevious() {
        try {
            prevActionClick();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void setVolume(float value) {
        // Set media player volume
        mediaPlayer.setVolume(value, value);
    }

    private void setTimer(long value) {
        if (timer != null) {
            timer.cancel();
        }
        // Counts down value milliseconds with a tick once a minute; each tick broadcasts the time
        // left, and onFinish stops and resets the player so the next play/pause reloads the list
        // from its first song.
        timer = new CountDownTimer(value, 60000) {
            @Override
            public void onTick(long millisUntilFinished) {

                timeUntilStop = millisUntilFinished;
                sendTimerStatus();

            }

            @Override
            public void onFinish() {
                isTimerActive = false;
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                    isPlayerStopped = true;
                }
                sendTimerStatus();
                sendOnFinishTimer();
            }
        };
        timer.start();
        // The flag and full remaining time are set right after start, so the status broadcast that
        // follows already reflects the new timer.
        isTimerActive = true;
        timeUntilStop = value;
        sendTimerStatus();
    }

    private void skipPlayerTo(float fraction) {
        // Does nothing until onBind has created a player; after seeking it broadcasts the new
        // position.
        if (mediaPlayer != null) {
            float duration = mediaPlayer.getDuration();
            // fraction is a part of the track, e.g. 0.5 of a 200000 ms track seeks to 100000 ms.
            mediaPlayer.seekTo((int)(fraction * duration));
            sendPlayerInfo();
        }
    }

     /*
      * Handles the messages sent by clients bound to the service
      */
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // msg.what is taken as a ServiceActions ordinal, e.g. 0 is SET_SONGS and 18 is
            // SKIP_TO, so reordering the enum changes what each number means; a number outside 0
            // to 18 throws ArrayIndexOutOfBoundsException before default is reached.
            switch (ServiceActions.values()[msg.what]) {
                case PLAY_PAUSE_SONG:
                    playPauseSong();
                    break;
                case PLAY_SONG:
                    playSong();
                    break;
                case PAUSE_SONG:
                    pauseSong();
                    break;
                case SKIP_NEXT:
                    skipNext();
                    break;
                case SKIP_PREV:
                    skipPrevious();
                    break;
                case SHOW_NOTIFICATION:
                    showNotification();
                    break;
                case HIDE_NOTIFICATION:
                    hideNotification();
                    break;
                case STOP_SONG:
                    stopSong();
                    break;
                case SET_SONGS:
                    // Commands with an argument read it from the message bundle under
                    // pl.weldevo.player.key: a String for SET_SONGS, a float for SET_VOLUME and
                    // SKIP_TO, and a long in milliseconds for SET_TIMER.
                    setSong(msg.peekData().getString("pl.weldevo.player.key"));
                    break;
                case GET_CURRENT_POSITION:
                    sendPlayerTime();
                    break;
                case CLOSE:
                    closeActionClick();
                    break;
                case GET_SONG_NAME:
                    sendSongName();
                    break;
                case GET_SONGS:
                    sendSongs();
                    break;
                case SET_VOLUME:
                    setVolume(msg.peekData().getFloat("pl.weldevo.player.key"));
                    break;
                case SET_TIMER:
                    setTimer(msg.peekData().getLong("pl.weldevo.player.key"));
                    break;
                case STOP_TIMER:
                    stopTimer();
                    break;
                case GET_TIMER_STATUS:
                    sendTimerStatus();
                    break;
                case SKIP_TO:
                    skipPlayerTo(msg.peekData().getFloat("pl.weldevo.player.key"));
                    break;
                case PLAYER_INFO:
                    sendPlayerInfo();
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Created along with the service, so the no-argument Handler binds to the looper of the
     * constructing thread, which is the main thread for Android services.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());


    private void handleNotificationClick(Intent intent) throws IOException {

        // Maps the notification's action strings onto the same helpers that the message commands
        // use; unknown actions are ignored.
        if (intent != null && intent.hasExtra("action")) {
            String action = intent.getStringExtra("action");
            switch (action) {
                case "action_close":
                    closeActionClick();
                    break;
                case "action_next":
                    nextActionClick();
                    break;
                case "action_open":
                    openActionClick();
                    break;
                case "action_play_pause":
                    playPauseActionClick();
                    break;
                case "action_previous":
                    prevActionClick();
                    break;
                case "action_stop":
                    stopActionClick();
                    break;
                default:
                    break;
            }
        }
    }

    private void closeActionClick() {
        Log.i("PLAYER", "Close");
        // The close request goes out before stopSelf, while the service is still alive; stopSelf
        // lets onDestroy stop and release the player once no client remains bound.
        sendCloseRequest();
        playerNotification.closeNotification();
        stopSelf();
    }

    private void nextActionClick() throws IOException {
        setAndPlayNextSong();
    }

    private void prevActionClick() throws IOException {
        setAndPlayPreviousSong();
    }

    private void stopActionClick() {
        // Unlike stopSong, this does not reset the player, but isPlayerStopped still makes the
        // next play reload the list from its first song.
        mediaPlayer.stop();
        playerNotification.updatePlayButton(MediaPlayerNotification.Action.PAUSE);
        isPlayerStopped = true;
    }

    private void playPauseActionClick() {
        if (mediaPlayer.isPlaying()) {
            playerNotification.updatePlayButton(MediaPlayerNotification.Action.PAUSE);
            mediaPlayer.pause();
        } else {
            // Resuming after a stop first reloads the list through setSong; the notification
            // button is updated before the player starts.
            if (isPlayerStopped) {
                setSong();
                isPlayerStopped = false;
            }
            playerNotification.updatePlayButton(MediaPlayerNotification.Action.PLAY);
            mediaPlayer.start();
        }
    }

    private void openActionClick() {
        // Opens the UnityPlayer activity and removes the notification.
        Intent intent = new Intent(getBaseContext(), UnityPlayer.class);
        // startActivity from a service context needs FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        getBaseContext().startActivity(intent);
        playerNotification.closeNotification();
    }

    /**
     * Moves to the song after the current one, wrapping to the start; with playState true playback
     * is forced, otherwise the new song plays only if the old one was playing.
     */
    private void setAndPlayNextSong(boolean playState) throws IOException {

        // Nothing to skip to before a song list is set.
        if (iterator == null)
            return;
        // With NEXT the current song lies just before the cursor, so next() is enough; with PREV
        // it lies just after, so one next() first steps over it, e.g. in [a,b,c] after previous()
        // returned b, next() skips b and the following next() yields c.
        if (currentDirection == SkipDirection.NEXT) {
            if (!iterator.hasNext())
                iterator = SongsPaths.listIterator();
        } else {
            if (iterator.hasNext()) {
                iterator.next();
                if (!iterator.hasNext())
                    iterator = SongsPaths.listIterator();
            }

        }
        currentDirection = SkipDirection.NEXT;
        currentSongFileName = iterator.next();
        AssetFileDescriptor nextAfd = getBaseContext().getAssets().openFd(currentSongFileName);
        try {
            prepareAndPlayMediaPlayer(nextAfd, playState);
        } finally {
            nextAfd.close();
        }
        // Cleared because a new source is loaded, so the next play/pause toggles this song instead
        // of reloading from the first.
        isPlayerStopped = false;
    }

    private void setAndPlayNextSong() throws IOException {
        setAndPlayNextSong(false);
    }

    private void setAndPlayPreviousSong() throws IOException {

        // Nothing to skip to before a song list is set.
        if (iterator == null)
            return;
        // With PREV the current song lies just after the cursor, so previous() alone is enough;
        // after NEXT one extra previous() steps back over it, e.g. in [a,b,c] with b just returned
        // by next(), the first previous() gives b again and the second gives a, while reaching the
        // start wraps to after c.
        if (currentDirection == SkipDirection.PREV) {
            if (!iterator.hasPrevious())
                iterator = SongsPaths.listIterator(SongsPaths.size());
        } else {
            if (iterator.hasPrevious()) {
                iterator.previous();
                if (!iterator.hasPrevious())
                    iterator = SongsPaths.listIterator(SongsPaths.size());
            }
        }
        currentDirection = SkipDirection.PREV;
        currentSongFileName = iterator.previous();
        AssetFileDescriptor afdPrev = getBaseContext().getAssets().openFd(currentSongFileName);
        try {
            // Previous skips never force playback; the new song plays only if the old one was
            // playing.
            prepareAndPlayMediaPlayer(afdPrev);
        } finally {
            afdPrev.close();
        }
        isPlayerStopped = false;
    }

    private void prepareAndPlayMediaPlayer(AssetFileDescriptor assetFileDescriptor, boolean playState) throws IOException {
        // isPlaying is read before stop and reset, after which it is false; e.g. skipping while
        // paused with playState false loads the song without starting it.
        boolean startPlaying = playState || mediaPlayer.isPlaying();
        mediaPlayer.stop();
        mediaPlayer.reset();
        mediaPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(),
                assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
        mediaPlayer.prepare();
        if (startPlaying) {
            mediaPlayer.start();
            // After 10 ms a seek back to 0 runs on the main thread, like the handler's commands.
            new Handler().postDelayed(new Runnable() {
                               @Override
                               public void run() {
                                   Log.i("PLAYER", "SEEK TO");
                                   mediaPlayer.seekTo(0);
                               }
                           },
                    10);

        }
    }

    private void prepareAndPlayMediaPlayer(AssetFileDescriptor assetFileDescriptor) throws IOException {
        prepareAndPlayMediaPlayer(assetFileDescriptor, false);
    }

    private enum SkipDirection {
        PREV,
        NEXT
    }
}
