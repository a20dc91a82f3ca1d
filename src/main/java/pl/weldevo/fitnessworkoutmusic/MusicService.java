/*
 * A bound Android service plays a list of audio assets through one MediaPlayer. It takes commands
 * from two places: Messenger messages from a bound client, which IncomingHandler decodes by
 * ServiceActions ordinal, and start intents from notification buttons, which carry an "action"
 * extra. Both paths share one list cursor (iterator), the direction it last moved
 * (currentDirection) and the stopped flag. Replies go out as broadcasts on a single reused Intent
 * with a type extra and a key extra, some of them JSON. onBind creates the player and the
 * notification that the command methods use, and SET_SONGS fills the list that play and skip walk.
 * A CountDownTimer can stop playback after a chosen time.
 */
package pl.weldevo.fitnessworkoutmusic;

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
     * Every broadcast reuses this one Intent. putExtra only overwrites the type and key extras, so
     * a close or timer-end broadcast still carries the key left by the previous broadcast.
     */
    private Intent intent = new Intent("pl.weldevo.player.boradcastaction");
    protected CountDownTimer timer;
    /**
     * Remaining sleep-timer time in ms. Each tick updates it, and stopTimer sets it to zero.
     */
    protected long timeUntilStop;
    protected boolean isTimerActive;
    protected boolean isPlayerPrepared;
    /**
     * Set by stopSong, stopActionClick and the timer's finish. While true, both play/pause paths
     * reload the list through setSong, and sendPlayerInfo reports position 0 of 1.
     */
    protected boolean isPlayerStopped;
    protected String currentSongFileName;
    protected MediaPlayer mediaPlayer;
    /**
     * Cursor into SongsPaths. It stays null until setSong runs, and both skip methods return early
     * while it is null.
     */
    protected ListIterator<String> iterator;
    protected MediaPlayerNotification playerNotification;

    private enum SkipDirection{
        PREV,
        NEXT
    }
    /**
     * A ListIterator cursor sits between elements, so after next() the current song is left of it
     * and after previous() it is right of it. For example, with [a,b,c] and previous() having
     * returned b, the cursor is between a and b. A next skip must first call next() to step over
     * b, and only then does next() give c.
     */
    protected SkipDirection currentDirection;

    /**
     * Asset paths from the last SET_SONGS, in play order.
     */
    protected ArrayList<String> SongsPaths;
    /**
     * The handler is created with the service, so messages run on the main thread, the same thread
     * as the notification commands.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    @Override
    public IBinder onBind(Intent intent) {
        // Created only on the first bind, so a later bind keeps the current player and its state.
        if(mediaPlayer == null){
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    return true;
                }
            });
            playerNotification = new MediaPlayerNotification(this, this.getClass());
        }
        return mMessenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            handleNotificationClick(intent);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Keeps Service's default restart behaviour.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Log.i("PLAYER", "onDestroy");
        if(playerNotification != null) {
            playerNotification.closeNotification();
        }
        if(mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }
        if(timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        try {
            // autoPlay is true because the player has stopped playing at completion. Without it,
            // prepareAndPlayMediaPlayer would load the next song but not start it.
            setAndPlayNextSong(true);
            sendPlayerInfo();
        } catch (IOException e) {
            Log.e("PLAYER", e.getMessage());
        }
    }

    private void sendPlayerTime() {
        if(mediaPlayer != null) {
            intent.putExtra("pl.weldevo.player.type", "pl.weldevo.player.type.time");
            intent.putExtra("pl.weldevo.player.key", mediaPlayer.getCurrentPosition());
            sendBroadcast(intent);
        }
    }

    private void sendSongName() {
        intent.putExtra("pl.weldevo.player.type", "pl.weldevo.player.songname");
        intent.putExtra("pl.weldevo.player.key", currentSongFileName);
        sendBroadcast(intent);
    }

    private void sendSongs() {
        if(SongsPaths == null) {
            Log.i("PLAYER", "SongsPath is null");
        }
        else {
            StringBuilder builder = new StringBuilder();
            // Entries are joined with a trailing ':'. For example, [a.mp3,b.mp3] becomes
            // "a.mp3:b.mp3:", even though SET_SONGS splits its input on commas.
            for(String i : SongsPaths) {
                builder.append(i).append(":");
            }
            intent.putExtra("pl.weldevo.player.type", "pl.weldevo.player.songs");
            intent.putExtra("pl.weldevo.player.key", builder.toString());
            sendBroadcast(intent);
        }
    }

    private void sendCloseRequest(){
        intent.putExtra("pl.weldevo.player.type", "pl.weldevo.player.close");
        sendBroadcast(intent);
    }

    private void sendTimerStatus(){
        // Produces JSON such as {"IsActive":true,"TimeUntilEnd":540000}.
        JSONObject obj = new JSONObject();
        try {
            obj.put("IsActive", isTimerActive);
            obj.put("TimeUntilEnd", timeUntilStop);
        } catch (JSONException e) {
            Log.e("PLAYER", e.getMessage());
            return;
        }

        intent.putExtra("pl.weldevo.player.type", "pl.weldevo.timer.status");
        intent.putExtra("pl.weldevo.player.key", obj.toString());
        Log.i("PLAYER", obj.toString());
        sendBroadcast(intent);
    }

    private void sendPlayerInfo(){
        JSONObject obj = new JSONObject();
        try {
            obj.put("SongName", currentSongFileName);
            // When the player is stopped or at its end, this reports position 0 with duration 1,
            // which gives a progress fraction of 0. If the player is in a state where these calls
            // throw IllegalStateException, nothing is broadcast.
            if(isPlayerStopped || mediaPlayer.getCurrentPosition() == mediaPlayer.getDuration()) {
                obj.put("CurrentPosition", 0);
                obj.put("Duration", 1);
            }
            else {
                obj.put("CurrentPosition", mediaPlayer.getCurrentPosition());
                obj.put("Duration", mediaPlayer.getDuration());
            }
            obj.put("IsPlaying", mediaPlayer.isPlaying());
        } catch (JSONException | IllegalStateException e) {
            Log.e("PLAYER", e.getMessage());
            return;
        }
        intent.putExtra("pl.weldevo.player.type", "pl.weldevo.player.info");
        intent.putExtra("pl.weldevo.player.key", obj.toString());
        sendBroadcast(intent);
    }


    private void sendOnFinishTimer(){
        intent.putExtra("pl.weldevo.player.type", "pl.weldevo.timer.endtimer");
        sendBroadcast(intent);
    }

    private void showNotification() {
        playerNotification.showNotification();
    }

    private void hideNotification() {
        playerNotification.closeNotification();
    }

    private void stopSong() {
        mediaPlayer.stop();
        // reset() returns the player to idle with no data source. The flag set next is what makes
        // a later play call setSong to load one again.
        mediaPlayer.reset();
        isPlayerStopped = true;
    }

    private void playPauseSong(){
        // After a stop, play starts again from the first song of the list, not from the song that
        // was stopped.
        if(isPlayerStopped){
            setSong();
            isPlayerStopped = false;
        }
        if(isPlayerPrepared){
            if(mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            } else {
                mediaPlayer.start();
            }
        }
        else {
            Log.e("PLAYER", "ERROR");
        }
    }

    private void playSong(){
        if(!mediaPlayer.isPlaying()) {
            mediaPlayer.start();
            // Info is sent only when this call actually starts playback.
            sendPlayerInfo();
        }
    }

    private void pauseSong(){
        if(mediaPlayer.isPlaying())
        {
            mediaPlayer.pause();
        }
    }

    /**
     * Always loads the first song: it creates a fresh cursor at the head and prepares
     * synchronously. It does nothing when no list has been set or the list is empty.
     */
    private void setSong(){
        if(SongsPaths == null || SongsPaths.size() == 0){
            return;
        }
        // After next(), the cursor sits just after the first song and direction is NEXT, which is
        // what setAndPlayNextSong expects.
        iterator = SongsPaths.listIterator();
        if(iterator.hasNext())
        {
            try {
                mediaPlayer.stop();
                mediaPlayer.reset();
                currentSongFileName = iterator.next();

                AssetFileDescriptor assetFileDescriptor = getBaseContext().getAssets().openFd(currentSongFileName);
                try {
                    mediaPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
                } finally {
                    assetFileDescriptor.close();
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
                    public void onPrepared(MediaPlayer mp) {
                        isPlayerPrepared = true;
                        sendPlayerInfo();
                    }
                });
                mediaPlayer.prepare();
            } catch (IOException e) {
                Log.e("PLAYER", e.getMessage());
            }
            // Auto-advance on completion is wired up here, so it begins only after setSong has run
            // once.
            mediaPlayer.setOnCompletionListener(this);
            currentDirection = SkipDirection.NEXT;
        }
    }
    /**
     * Does nothing if no timer was ever set. Cancelling prevents onFinish, so playback carries on.
     */
    private void stopTimer(){
        if(timer != null)
        {
            timer.cancel();
            timeUntilStop = 0;
            isTimerActive = false;
        }
    }

    /**
     * Takes a comma-separated list, so "a.mp3,b.mp3" becomes [a.mp3,b.mp3] and a.mp3 is loaded.
     * split drops trailing empty strings, so only input made entirely of commas, such as ",",
     * gives length 0.
     */
    private void setSong(String songsList) {
        String[] paths = songsList.split(",");
        if(paths.length == 0){
            Log.e("PLAYER", "Songs is null");
        }
        else
        {
            SongsPaths = new ArrayList<>(Arrays.asList(paths));
            setSong();

        }
    }

    /**
     * An IOException from opening or preparing the asset is printed and goes no further.
     */
    private void skipNext(){
        try {
            nextActionClick();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void skipPrevious() {
        try {
            prevActionClick();
        } catch (IOException e){
            e.printStackTrace();
        }
    }

    private void setVolume(float value) {
        // MediaPlayer takes a scalar from 0.0 to 1.0, and the same value is applied to both
        // channels.
        mediaPlayer.setVolume(value, value);
    }

    /**
     * Replaces any running timer. Ticks come every 60000 ms and each one broadcasts the status. On
     * finish the player is stopped and reset and marked stopped, then a status broadcast and an
     * end-timer broadcast are sent.
     */
    private void setTimer(long value) {
        if(this.timer != null){
            this.timer.cancel();
        }
        this.timer = new CountDownTimer(value, 60000) {
            @Override
            public void onTick(long millisUntilFinished) {
                timeUntilStop = millisUntilFinished;
                sendTimerStatus();
            }

            @Override
            public void onFinish() {
                isTimerActive = false;
                if(mediaPlayer != null) {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                    isPlayerStopped = true;
                }
                sendTimerStatus();
                sendOnFinishTimer();
            }
        };
        this.timer.start();
        // The flags are set before the status broadcast so that it reports the full value as the
        // remaining time.
        isTimerActive = true;
        timeUntilStop = value;
        sendTimerStatus();
    }

    private void skipPlayerTo(float fraction){
        if(mediaPlayer != null){
            float duration = mediaPlayer.getDuration();
            // fraction is a part of the track. For example, 0.25 on a 200000 ms track seeks to
            // 50000 ms.
            float skipTo = duration * fraction;
            // seekTo takes whole ms, and the cast truncates. For example, 49999.9 becomes 49999.
            mediaPlayer.seekTo((int)skipTo);
            sendPlayerInfo();
        }
    }

    private void handleNotificationClick(Intent intent) throws IOException {
        // Intents with no "action" extra and actions with no matching case are ignored.
        if(intent != null && intent.hasExtra("action")){
            String action = intent.getStringExtra("action");
            switch (action){
                case "action_next":
                    nextActionClick();
                    break;
                case "action_previous":
                    prevActionClick();
                    break;
                case "action_play_pause":
                    playPauseActionClick();
                    break;
                case "action_stop":
                    stopActionClick();
                    break;
                case "action_close":
                    closeActionClick();
                    break;
                case "action_open":
                    openActionClick();
                    break;
            }
        }
    }

    private void closeActionClick(){
        Log.i("PLAYER", "Close");
        // The close broadcast goes out before stopSelf, so listeners hear it before onDestroy
        // releases the player. The service is only destroyed once no clients remain bound.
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
        // The player is stopped without reset. The flag makes the next play reload the list
        // through setSong.
        mediaPlayer.stop();
        playerNotification.updatePlayButton(MediaPlayerNotification.Action.PAUSE);
        isPlayerStopped = true;
    }

    private void playPauseActionClick(){
        // Same toggle as playPauseSong, and it also keeps the notification's play button in step.
        // It starts the player without checking isPlayerPrepared.
        if(mediaPlayer.isPlaying())
        {
            playerNotification.updatePlayButton(MediaPlayerNotification.Action.PAUSE);
            mediaPlayer.pause();
        }
        else
        {
            if(isPlayerStopped){
                setSong();
                isPlayerStopped = false;
            }
            playerNotification.updatePlayButton(MediaPlayerNotification.Action.PLAY);
            mediaPlayer.start();
        }
    }

    private void openActionClick(){
        // Opens the UnityPlayer activity and hides the notification.
        Intent it = new Intent(getBaseContext(), UnityPlayer.class);
        // NEW_TASK is required when starting an activity from a service context.
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        getBaseContext().startActivity(it);
        playerNotification.closeNotification();
    }

    /**
     * Moves the cursor so that next() returns the song after the current one, wrapping to the
     * start. With [a,b,c] and direction NEXT after c, hasNext is false, so a new cursor at 0
     * yields a. With direction PREV after previous() returned c, next() skips c, hasNext is false,
     * and the wrap again yields a.
     */
    private void setAndPlayNextSong(boolean autoPlay) throws IOException {
        if (iterator == null)
            return;
        if (currentDirection == SkipDirection.NEXT) {
            if (!iterator.hasNext())
                iterator = SongsPaths.listIterator();
        }
        else if (iterator.hasNext()) {
            iterator.next();
            if (!iterator.hasNext())
                iterator = SongsPaths.listIterator();
        }
        currentDirection = SkipDirection.NEXT;
        currentSongFileName = iterator.next();
        AssetFileDescriptor descr = getBaseContext().getAssets().openFd(currentSongFileName);
        try {
            prepareAndPlayMediaPlayer(descr, autoPlay);
        } finally {
            descr.close();
        }
        // The player now holds a data source, so play/pause must not reload the list.
        isPlayerStopped = false;
    }

    /**
     * Used by skip commands: the new song plays only if the old one was playing.
     */
    private void setAndPlayNextSong() throws IOException {
        setAndPlayNextSong(false);
    }

    /**
     * Mirror of setAndPlayNextSong, wrapping to the end. With [a,b,c] and direction PREV after a,
     * hasPrevious is false, so a cursor at size 3 yields c. With direction NEXT after a,
     * previous() skips a, and the same wrap yields c.
     */
    private void setAndPlayPreviousSong() throws IOException {
        if (iterator == null)
            return;
        if(currentDirection == SkipDirection.PREV){
            if(!iterator.hasPrevious()){
                iterator = SongsPaths.listIterator(SongsPaths.size());
            }
        }
        else if(iterator.hasPrevious()){
            iterator.previous();
            if(!iterator.hasPrevious()){
                iterator = SongsPaths.listIterator(SongsPaths.size());
            }
        }
        currentDirection = SkipDirection.PREV;
        currentSongFileName = iterator.previous();
        AssetFileDescriptor descr = getBaseContext().getAssets().openFd(currentSongFileName);
        try {
            prepareAndPlayMediaPlayer(descr);
        } finally {
            descr.close();
        }
        isPlayerStopped = false;
    }

    private void prepareAndPlayMediaPlayer(AssetFileDescriptor descr, boolean autoPlay)
            throws IOException {
        // isPlaying is read before stop(), because stop() ends playback and would always make it
        // false.
        boolean startPlaying = autoPlay || mediaPlayer.isPlaying();
        mediaPlayer.stop();
        mediaPlayer.reset();
        mediaPlayer.setDataSource(descr.getFileDescriptor(),
                descr.getStartOffset(), descr.getLength());
        // prepare() blocks the main thread until the asset is ready.
        mediaPlayer.prepare();
        if(startPlaying) {
            mediaPlayer.start();
            // A seek to 0 runs about 10 ms after start, on the main thread like every command.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mediaPlayer.seekTo(0);
                }
            }, 10);
        }
    }

    /**
     * Keeps playing only if the player was already playing.
     */
    private void prepareAndPlayMediaPlayer(AssetFileDescriptor descr)
            throws IOException {
        prepareAndPlayMediaPlayer(descr, false);
    }

    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // msg.what is a ServiceActions ordinal, so the client must use the same enum order. A
            // value outside the enum throws ArrayIndexOutOfBoundsException.
            switch (ServiceActions.values()[msg.what])
            {
                case PLAY_PAUSE_SONG:
                    playPauseSong();
                    break;
                case SKIP_PREV:
                    skipPrevious();
                    break;
                case SKIP_NEXT:
                    skipNext();
                    break;
                case HIDE_NOTIFICATION:
                    hideNotification();
                    break;
                case SHOW_NOTIFICATION:
                    showNotification();
                    break;
                case STOP_SONG:
                    stopSong();
                    break;
                case SET_SONGS:
                    // Arguments arrive in the message's data Bundle under the shared
                    // "pl.weldevo.player.key".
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
                case PLAYER_INFO:
                    sendPlayerInfo();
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
                case PAUSE_SONG:
                    pauseSong();
                    break;
                case PLAY_SONG:
                    playSong();
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }
}
