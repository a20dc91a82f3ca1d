/*
 * Bridges a Unity scene and a bound music service. The public methods turn a ServiceActions value,
 * sent as its ordinal, and an optional payload into a Message sent through a Messenger bound to
 * MusicService. Replies come back as broadcasts on BROADCAST_ACTION; the receiver dispatches them
 * by their type extra and forwards each one to the Unity object "MusicPlayer" with
 * UnitySendMessage. Initialize must run first, because sends without a payload are dropped until
 * onServiceConnected sets mService and the bound flag. Close sends CLOSE, then unbinds and
 * unregisters, but only while bound.
 */
package pl.weldevo.fitnessworkoutmusic;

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

import static pl.weldevo.fitnessworkoutmusic.Constants.BROADCAST_ACTION;
import static pl.weldevo.fitnessworkoutmusic.Constants.MESSAGE_KEY;
import static pl.weldevo.fitnessworkoutmusic.Constants.TAG;
import static pl.weldevo.fitnessworkoutmusic.ServiceActions.*;

public class AudioPlayer
{
    /**
     * Wraps the service binder; it is null before the first connection and again after an
     * unexpected disconnect.
     */
    private Messenger mService;
    /**
     * Set and cleared by the connection callbacks, and also cleared by unbindService and Close; it
     * gates the no-payload send and Close.
     */
    private boolean isServiceBinded = false;
    private boolean isPlayInBackgroundAllowed = false;

    /**
     * Each callback updates the messenger and flag first, then reports the new state to Unity, so
     * Unity sees "true" only once sends can go through.
     */
    private ServiceConnection mConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            mService = new Messenger(service);
            isServiceBinded = true;
            OnConnection(true);
        }

        public void onServiceDisconnected(ComponentName name)
        {
            mService = null;
            isServiceBinded = false;
            OnConnection(false);
        }
    };


    private final Activity activity;

    public boolean IsServiceBinded()
    {
        return isServiceBinded;
    }

    public boolean IsServiceRunning()
    {
        return isMyServiceRunning(MusicService.class);
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Broadcasts without the type extra are ignored silently. Type strings with no
            // matching case are only logged.
            if (intent.hasExtra("pl.weldevo.player.type"))
            {
                switch (intent.getStringExtra("pl.weldevo.player.type"))
                {
                    case "pl.weldevo.player.type.time":
                        // Uses -1 as the default when the key is missing; sendTimeToUnityPlayer
                        // treats -1 as invalid.
                        sendTimeToUnityPlayer(intent.getIntExtra("pl.weldevo.player.key", -1));
                        break;
                    case "pl.weldevo.player.songname":
                        sendSongName(intent.getStringExtra("pl.weldevo.player.key"));
                        break;
                    case "pl.weldevo.player.songs":
                        sendSongsToUnityPLayer(intent.getStringExtra("pl.weldevo.player.key"));
                        break;
                    case "pl.weldevo.player.close":
                        // A close broadcast ends the hosting activity directly rather than
                        // notifying Unity.
                        activity.finish();
                        break;
                    case "pl.weldevo.player.info":
                        sendInfo(intent.getStringExtra("pl.weldevo.player.key"));
                        break;
                    case "pl.weldevo.timer.status":
                        sendTimerInfo(intent.getStringExtra("pl.weldevo.player.key"));
                        break;
                    case "pl.weldevo.timer.endtimer":
                        endTimer();
                        break;
                    default:
                        Log.e("PLAYER", intent.getStringExtra("pl.weldevo.player.type") + " is not supported");
                        break;
                }
            }
        }
    };

    public AudioPlayer(Activity activity)
    {
        this.activity = activity;
    }

    public void bindService()
    {
        Intent serviceIntent = new Intent(activity.getBaseContext(), MusicService.class);
        // The intent names MusicService explicitly and also pins the package to the same value as
        // Constants.PACKAGE.
        serviceIntent.setPackage("pl.weldevo.backgroundplayer");
        // BIND_AUTO_CREATE starts the service if it is not running.
        activity.bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
    }

    public void unbindService()
    {
        activity.unbindService(mConnection);
        // onServiceDisconnected is not called for a deliberate unbind either
        isServiceBinded = false;
    }

    public void registerReceiver()
    {
        IntentFilter filter = new IntentFilter(BROADCAST_ACTION);
        // From API 33 a receiver needs an export flag. RECEIVER_NOT_EXPORTED keeps broadcasts from
        // other apps out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            activity.registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else
        {
            activity.registerReceiver(broadcastReceiver, filter);
        }
    }

    public void unregisterReceiver()
    {
        activity.unregisterReceiver(broadcastReceiver);
    }

    /**
     * Sends the enum ordinal as Message.what, so the receiving side must decode ordinals in the
     * same ServiceActions order. Reordering the enum changes every code.
     */
    private void sendMessageToService(ServiceActions what)
    {
        Log.i(TAG, "isServiceBinded: " + String.valueOf(isServiceBinded) + " what: " + what.toString());
        if (isServiceBinded)
        {

            // No target handler is given because Messenger.send delivers to the service's handler.
            Message msg = Message.obtain(null, what.ordinal());

            try
            {
                mService.send(msg);
            } catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * A null payload falls back to the plain send. Strings, String arrays, Long, Float and Integer
     * go under MESSAGE_KEY; any other type is logged and not sent. For example, SetVolume(0.5f)
     * autoboxes to Float and takes the putFloat branch.
     */
    private void sendMessageToService(ServiceActions what, Object objectToSend)
    {

        if (objectToSend == null)
        {
            sendMessageToService(what);

        } else
        {
            Log.i(TAG, "isServiceBinded: " + String.valueOf(isServiceBinded) + " what: " + what.toString() + ", " + objectToSend.toString());
            Bundle bundle = new Bundle();
            if (objectToSend instanceof String)
            {
                bundle.putString(MESSAGE_KEY, String.valueOf(objectToSend));
            } else if (objectToSend instanceof String[])
            {
                bundle.putStringArray(MESSAGE_KEY, (String[]) objectToSend);
            } else if (objectToSend instanceof Long)
            {
                bundle.putLong(MESSAGE_KEY, (Long) objectToSend);
            } else if (objectToSend instanceof Float)
            {
                bundle.putFloat(MESSAGE_KEY, (Float) objectToSend);
            } else if (objectToSend instanceof Integer)
            {
                bundle.putInt(MESSAGE_KEY, (Integer) objectToSend);
            } else
            {
                Log.w(TAG, objectToSend.getClass().toString() + " is not supported yet");
                return;
            }
            Message msg = Message.obtain(null, what.ordinal());
            msg.setData(bundle);
            try
            {
                // Unlike the plain overload, this path does not check isServiceBinded. If mService
                // is still null, the NullPointerException is caught and printed.
                mService.send(msg);
            } catch (RemoteException | NullPointerException e)
            {
                e.printStackTrace();
            }
        }
    }


    /****************************************************************/
    /*                                                              */
    /*                          Public                              */
    /*                                                              */
    /****************************************************************/

    public void Initialize()
    {
        // Only the binding result reaches Unity through onReady. The receiver is in place before
        // the bind, so broadcasts sent after the connection are delivered.
        registerReceiver();
        bindService();
    }

    public void Play()
    {
        // Sends PLAY_PAUSE_SONG, whereas Resume and Pause send the separate PLAY_SONG and
        // PAUSE_SONG actions.
        sendMessageToService(PLAY_PAUSE_SONG);
    }

    public void SetPaths(String paths)
    {
        // The paths string goes to the service unchanged as one String bundle entry.
        sendMessageToService(SET_SONGS, paths);
    }

    public void SkipToPrev()
    {
        sendMessageToService(SKIP_PREV);
    }

    public void SkipToNext()
    {
        sendMessageToService(SKIP_NEXT);
    }

    public void Stop()
    {
        sendMessageToService(STOP_SONG);
    }

    public void Close()
    {
        // When not bound nothing happens, so the receiver stays registered in that case.
        if (isServiceBinded)
        {
            // CLOSE must go out before the flag is cleared below, because sendMessageToService
            // drops messages once isServiceBinded is false.
            sendMessageToService(CLOSE);
            activity.unbindService(mConnection);
            unregisterReceiver();
            isServiceBinded = false;
        }
    }

    public void ShowNotification()
    {
        sendMessageToService(SHOW_NOTIFICATION);
    }

    public void HideNotification()
    {
        sendMessageToService(HIDE_NOTIFICATION);
    }

    public void GetCurrentTime()
    {
        // The Get methods only make a request; any answer arrives later as a broadcast handled by
        // broadcastReceiver.
        sendMessageToService(GET_CURRENT_POSITION);
    }

    public void GetCurrentName()
    {
        sendMessageToService(GET_SONG_NAME);
    }

    public void GetSongs()
    {
        sendMessageToService(GET_SONGS);
    }

    public void GetPlayerInfo()
    {
        sendMessageToService(PLAYER_INFO);
    }

    public void Resume()
    {
        sendMessageToService(PLAY_SONG);
    }

    public void Pause()
    {
        sendMessageToService(PAUSE_SONG);
    }

    public void SetVolume(float value)
    {
        sendMessageToService(SET_VOLUME, value);
    }

    public void StopTimer()
    {
        sendMessageToService(STOP_TIMER);
    }

    public void SetTimer(long value)
    {
        // The long autoboxes to Long and is sent with putLong.
        sendMessageToService(SET_TIMER, value);
    }

    public void GetTimerStatus()
    {
        sendMessageToService(GET_TIMER_STATUS);
    }

    public void SetBackgroundPlay(boolean value)
    {
        isPlayInBackgroundAllowed = value;
    }

    public void SkipTo(float percent)
    {
        // The percent autoboxes to Float and is sent with putFloat.
        sendMessageToService(SKIP_TO, percent);
    }

    /****************************************************************/
    /*                                                              */
    /*                      Private methods                         */
    /*                                                              */
    /****************************************************************/

    private boolean isMyServiceRunning(Class<?> serviceClass)
    {
        // Scans every running service and returns true on the first whose class name equals the
        // fully qualified name. From API 26 getRunningServices reports only the caller's own
        // services.
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
        {
            if (serviceClass.getName().equals(service.service.getClassName()))
            {
                return true;
            }
        }
        return false;
    }

    private void sendTimeToUnityPlayer(int time)
    {
        // -1 comes only from the getIntExtra default, so it is logged instead of forwarded.
        if (time == -1)
            Log.e("PLAYER", "Invalid time");
        else
        {
            UnityPlayer.UnitySendMessage("MusicPlayer", "onGotCurrentTime", String.valueOf(time));
        }
    }

    private void sendSongsToUnityPLayer(String songs)
    {
        // A null or empty song list is logged and not forwarded to Unity.
        if (songs == null || songs.length() == 0)
            Log.e("PLAYER", "Invalid songs");
        else
        {
            UnityPlayer.UnitySendMessage("MusicPlayer", "onGotSongsNames", songs);
        }
    }

    private void sendSongName(String name)
    {
        UnityPlayer.UnitySendMessage("MusicPlayer", "onGotCurrentName", name);
    }

    private void OnConnection(boolean isConnected)
    {
        // Unity receives the flag as the string "true" or "false".
        UnityPlayer.UnitySendMessage("MusicPlayer", "onReady", String.valueOf(isConnected));
    }

    private void sendInfo(String info)
    {
        UnityPlayer.UnitySendMessage("MusicPlayer", "onGotPlayerInfo", info);
    }

    private void sendTimerInfo(String status)
    {
        UnityPlayer.UnitySendMessage("MusicPlayer", "onGotTimerStatus", status);
    }

    private void endTimer()
    {
        // The payload is always the fixed string "END"; only the call itself carries meaning.
        UnityPlayer.UnitySendMessage("MusicPlayer", "onEndTimer", "END");
    }

}
