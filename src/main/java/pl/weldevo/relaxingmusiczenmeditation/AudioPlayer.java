/*
 * Bridges a Unity activity to a bound music playback service and back again. Calls from Unity
 * become Messenger messages whose what code is a ServiceActions ordinal, with an optional payload
 * bundled under Constants.MESSAGE_KEY. The Messenger exists only after onServiceConnected has
 * stored it and set isServiceBinded. Replies come back as broadcasts with
 * Constants.BROADCAST_ACTION, which the registered receiver dispatches by their
 * Constants.MESSAGE_TYPE extra to UnitySendMessage calls on the "MusicPlayer" game object.
 * Initialize registers the receiver and then starts binding; Close sends CLOSE, then unbinds and
 * unregisters.
 */
package pl.weldevo.relaxingmusiczenmeditation;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class AudioPlayer {
    private final Activity activity;
    /**
     * Messenger for the service's handler; it is set on connect and cleared on an unexpected
     * disconnect, so it is usable only while isServiceBinded is true.
     */
    private Messenger mService;
    /**
     * Gates the no-payload sends and Close; it is set in onServiceConnected and cleared by a
     * disconnect, by unbindService and by Close.
     */
    private boolean isServiceBinded = false;

    private boolean isPlayInBackgroundAllowed = false;

    /**
     * Default constructor
     *
     * @param activity - just a Unity Activity type
     */
    public AudioPlayer(Activity activity) {
        this.activity = activity;
    }

    public boolean IsServiceBinded() {
        return isServiceBinded;
    }

    public boolean IsServiceRunning() {
        return isMyServiceRunning(MusicService.class);
    }

    //region Service Connection Logic

    private ServiceConnection mConnection = new ServiceConnection() {

        // Runs after bindService succeeds; it wraps the binder in a Messenger, marks the bridge
        // bound, then reports "true" to Unity's onReady so the Unity side knows commands will now
        // be delivered.
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            mService = new Messenger(service);
            isServiceBinded = true;
            OnConnection(true);
        }

        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            mService = null;
            isServiceBinded = false;
            // Unity is told "false" through the same onReady callback used on connect.
            OnConnection(false);

        }
    };

    public void bindService() {
        // The explicit MusicService component plus setPackage pin the binding target; the
        // connection arrives later through mConnection, not when this call returns.
        Intent serviceIntent = new Intent(activity.getBaseContext(), MusicService.class);
        serviceIntent.setPackage(Constants.PACKAGE);
        // BIND_AUTO_CREATE starts the service if needed.
        activity.bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
    }

    public void unbindService() {
        activity.unbindService(mConnection);
        // onServiceDisconnected is not called for a deliberate unbind either
        isServiceBinded = false;
    }

    //endregion

    //region Broadcast Receiver Logic

    public void registerReceiver() {
        IntentFilter filter = new IntentFilter(Constants.BROADCAST_ACTION);
        // From Android 13 the exported flag is passed explicitly; RECEIVER_NOT_EXPORTED keeps
        // broadcasts from other apps from reaching this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(broadcastReceiver, filter);
        }
    }

    public void unregisterReceiver() {
        // Must follow registerReceiver; unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        activity.unregisterReceiver(broadcastReceiver);
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Broadcasts without a type extra are ignored silently; for every type the payload is
            // read from Constants.MESSAGE_KEY.
            if (intent.hasExtra(Constants.MESSAGE_TYPE)) {
                switch (intent.getStringExtra(Constants.MESSAGE_TYPE)) {

                    case Constants.MessageType.TIME:
                        // -1 is the fallback when the key is missing and is rejected in
                        // sendTimeToUnityPlayer; a key of 42000 reaches Unity as the string
                        // "42000".
                        sendTimeToUnityPlayer(intent.getIntExtra(Constants.MESSAGE_KEY, -1));
                        break;
                    case Constants.MessageType.SONG_NAME:
                        sendSongName(intent.getStringExtra(Constants.MESSAGE_KEY));
                        break;
                    case Constants.MessageType.SONGS:
                        sendSongsToUnityPLayer(intent.getStringExtra(Constants.MESSAGE_KEY));
                        break;
                    case Constants.MessageType.EXIT:
                        // EXIT finishes the Unity activity itself, not only the bridge.
                        activity.finish();
                        break;
                    case Constants.MessageType.INFO:
                        sendInfo(intent.getStringExtra(Constants.MESSAGE_KEY));
                        break;
                    case Constants.MessageType.TIMER_STATUS:
                        sendTimerInfo(intent.getStringExtra(Constants.MESSAGE_KEY));
                        break;
                    case Constants.MessageType.END_TIMER:
                        endTimer();
                        break;
                    default:
                        // Unknown types are logged and dropped.
                        Log.e(Constants.TAG, intent.getStringExtra(Constants.MESSAGE_TYPE) + " is not supported");
                        break;
                }
            }

        }
    };

    //endregion

    //region Send messages to service

    @SuppressWarnings("ConstantConditions")
    private void sendMessageToService(ServiceActions what) {

        // Without a bound service the action is only logged and never queued, so calls made before
        // onReady("true") are lost.
        Log.i(Constants.TAG, "isServiceBinded: " + isServiceBinded + " what: " + what.toString());
        if (isServiceBinded) {
            // The what code is the enum ordinal, so reordering the ServiceActions constants
            // changes the numbers the service receives.
            Message msg = Message.obtain(null, what.ordinal());
            try {
                mService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    @SuppressWarnings("ConstantConditions")
    private void sendMessageToService(ServiceActions what, Object objectToSend) {

        // A null payload falls back to a plain message with no bundle.
        if (objectToSend == null) sendMessageToService(what);
        else {
            Log.i(Constants.TAG, "isServiceBinded: " + isServiceBinded + " what: " + what.toString() + ", " + objectToSend.toString());
            Bundle bundle = new Bundle();

            // The boxed type picks the bundle method: SetVolume(0.5f) arrives as a Float and is
            // stored with putFloat, and SetTimer(60000L) arrives as a Long and is stored with
            // putLong, both under MESSAGE_KEY.
            if (objectToSend instanceof String) bundle.putString(Constants.MESSAGE_KEY, String.valueOf(objectToSend));
            else if (objectToSend instanceof String[]) bundle.putStringArray(Constants.MESSAGE_KEY, (String[]) objectToSend);
            else if (objectToSend instanceof Long) bundle.putLong(Constants.MESSAGE_KEY, (Long) objectToSend);
            else if (objectToSend instanceof Float) bundle.putFloat(Constants.MESSAGE_KEY, (Float) objectToSend);
            else if (objectToSend instanceof Integer) bundle.putInt(Constants.MESSAGE_KEY, (int) objectToSend);
            else {
                // Any other type is logged and nothing is sent.
                Log.w(Constants.TAG, objectToSend.getClass().toString() + " is not supported yet");
                return;
            }

            Message msg = Message.obtain(null, what.ordinal());
            msg.setData(bundle);

            try {
                // Binding is not checked on this path; a null mService ends in the caught
                // NullPointerException, so the message is dropped.
                mService.send(msg);
            } catch (RemoteException | NullPointerException e) {
                e.printStackTrace();
            }
        }

    }

    //endregion

    //region Standard Service actions

    public void Initialize() {
        // The receiver is registered before binding starts, so it is already listening once the
        // connection exists and the service can broadcast.
        registerReceiver();
        bindService();
    }

    /**
     * Toggle play/pause of the current song.
     */
    public void Play() {
        // Toggles play and pause; Resume and Pause send the explicit PLAY_SONG and PAUSE_SONG
        // actions instead.
        sendMessageToService(ServiceActions.PLAY_PAUSE_SONG);
    }

    public void SetPaths(String paths) {
        // An empty String is still sent as a payload; only null drops the bundle and sends
        // SET_SONGS bare.
        sendMessageToService(ServiceActions.SET_SONGS, paths);
    }

    /**
     * Skip song to previous.
     */
    public void SkipToPrev() {
        sendMessageToService(ServiceActions.SKIP_PREV);
    }

    /**
     * Skip song to next.
     */
    public void SkipToNext() {
        sendMessageToService(ServiceActions.SKIP_NEXT);
    }

    /**
     * Stop current song
     */
    public void Stop() {
        sendMessageToService(ServiceActions.STOP_SONG);
    }

    /**
     * close whole service
     */
    public void Close() {

        // CLOSE goes first because sends need isServiceBinded and mService, both of which are gone
        // after unbinding; when not bound, the whole call does nothing, and the receiver stays
        // registered.
        if (isServiceBinded) {
            sendMessageToService(ServiceActions.CLOSE);
            activity.unbindService(mConnection);
            unregisterReceiver();
            isServiceBinded = false;
        }

    }

    public void ShowNotification() {
        sendMessageToService(ServiceActions.SHOW_NOTIFICATION);
    }

    public void HideNotification() {
        sendMessageToService(ServiceActions.HIDE_NOTIFICATION);
    }

    //endregion

    //region Service Messages Senders

    public void GetCurrentTime() {
        // Nothing is returned here; any result comes back later only through the broadcast
        // receiver.
        sendMessageToService(ServiceActions.GET_CURRENT_POSITION);
    }

    public void GetCurrentName() {
        sendMessageToService(ServiceActions.GET_SONG_NAME);
    }

    public void GetSongs() {
        sendMessageToService(ServiceActions.GET_SONGS);
    }

    public void GetPlayerInfo() {
        sendMessageToService(ServiceActions.PLAYER_INFO);
    }

    public void Resume() {
        sendMessageToService(ServiceActions.PLAY_SONG);
    }

    public void Pause() {
        sendMessageToService(ServiceActions.PAUSE_SONG);
    }

    public void SetVolume(float volume) {
        sendMessageToService(ServiceActions.SET_VOLUME, volume);
    }

    public void StopTimer() {
        sendMessageToService(ServiceActions.STOP_TIMER);
    }

    public void SetTimer(long milis) {
        // milis is boxed to Long, so it travels as a long extra, not an int.
        sendMessageToService(ServiceActions.SET_TIMER, milis);
    }

    public void GetTimerStatus() {
        sendMessageToService(ServiceActions.GET_TIMER_STATUS);
    }

    public void SetBackgroundPlay(boolean value) {
        // Only stores the flag locally; no message is sent to the service.
        isPlayInBackgroundAllowed = value;
    }

    public void SkipTo(float percent) {
        sendMessageToService(ServiceActions.SKIP_TO, percent);
    }

    //endregion

    //region Other functions

    private boolean isMyServiceRunning(Class<?> serviceClass) {
        // Matches by fully qualified class name; getRunningServices is deprecated, and from
        // Android 8 it reports only the caller's own services.
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void sendTimeToUnityPlayer(int time) {
        // -1 is the sentinel from the receiver's getIntExtra default.
        if (time == -1) Log.e(Constants.TAG, "Invalid time");
        else
            UnityPlayer.UnitySendMessage("MusicPlayer", "onGotCurrentTime", String.valueOf(time));
    }

    private void sendSongsToUnityPLayer(String songs) {

        // Null or empty lists are logged instead of forwarded, unlike the name, info and timer
        // senders, which forward their value unchecked.
        if (songs == null || songs.length() == 0) Log.e(Constants.TAG, "Invalid songs");
        else UnityPlayer.UnitySendMessage("MusicPlayer", "onGotSongsNames", songs);
    }

    private void sendSongName(String name) {
        UnityPlayer.UnitySendMessage("MusicPlayer", "onGotCurrentName", name);
    }

    private void OnConnection(boolean result) {
        // Unity receives "true" or "false" as text, since UnitySendMessage carries only strings.
        UnityPlayer.UnitySendMessage("MusicPlayer", "onReady", String.valueOf(result));
    }

    private void sendInfo(String value) {
        UnityPlayer.UnitySendMessage("MusicPlayer", "onGotPlayerInfo", value);
    }

    private void sendTimerInfo(String value) {
        UnityPlayer.UnitySendMessage("MusicPlayer", "onGotTimerStatus", value);
    }

    private void endTimer() {
        UnityPlayer.UnitySendMessage("MusicPlayer", "onEndTimer", "END");
    }

    //endregion

}
