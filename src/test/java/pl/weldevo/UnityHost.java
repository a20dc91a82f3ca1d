package pl.weldevo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Both hosts of one app package, shared by UnityExample and the tests. Android's part is what
 * Robolectric does not do by itself: bind AudioPlayer's intent to a created MusicService, list that
 * service as running, give songs media info and deliver notification taps to the service. Unity's
 * part: make the AudioPlayer, call its public methods by name and let a frame pass (the main looper
 * idles) after each call.
 */
public class UnityHost {
    public static final int DURATION = 10000;

    public final Activity activity;
    public final ServiceController<? extends Service> service;
    public final Object player;
    private final NotificationManager notifications;
    private int seen;

    public UnityHost(String app) throws Exception {
        String pkg = "pl.weldevo." + app;
        // Every data source gets a 10000 ms duration, so songs prepare and complete after
        // DURATION.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        activity = Robolectric.buildActivity(Class.forName(pkg + ".UnityPlayer").asSubclass(Activity.class)).setup().get();
        notifications = activity.getSystemService(NotificationManager.class);

        Class<? extends Service> serviceClass = Class.forName(pkg + ".MusicService").asSubclass(Service.class);
        // Registered below as the intent whose bindService answers with this service's binder, so
        // it has to equal the intent AudioPlayer binds with.
        Intent bind = new Intent(activity.getBaseContext(), serviceClass).setPackage("pl.weldevo.backgroundplayer");
        service = Robolectric.buildService(serviceClass, bind).create();
        // Android calls onServiceDisconnected when the service dies, not on unbindService
        shadowOf(activity.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, bind.getComponent(), service.get().onBind(bind));
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = bind.getComponent();
        // Listing the service as running is what makes IsServiceRunning true.
        shadowOf(activity.getSystemService(ActivityManager.class)).setServices(List.of(running));

        player = Class.forName(pkg + ".AudioPlayer").getConstructor(Activity.class).newInstance(activity);
    }

    /** Calls AudioPlayer's public method by name, as Unity does, then lets one frame pass. */
    public Object call(String method, Object... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            // Boxed arguments map to primitive parameter types, so Float finds a float parameter,
            // Long a long, Boolean a boolean; String stays String.
            types[i] = MethodType.methodType(args[i].getClass()).unwrap().returnType();
        }
        Object result = player.getClass().getMethod(method, types).invoke(player, args);
        // Runs the main looper tasks due now, one frame.
        idle(0);
        return result;
    }

    /** Lets time pass on the main looper. */
    public void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Every message Unity has received, as "MusicPlayer.method(message)". */
    public List<String> unity() {
        return ShadowLog.getLogsForTag(UnityPlayer.TAG).stream().map(log -> log.msg).toList();
    }

    /** The messages Unity has received since the last call of this method. */
    public List<String> received() {
        List<String> all = unity();
        // seen is how many messages were already handed out; only newer ones are returned.
        List<String> fresh = all.subList(seen, all.size());
        seen = all.size();
        return fresh;
    }

    /** The message of the last call of a Unity method, or null. */
    public String last(String method) {
        String prefix = "MusicPlayer." + method + "(";
        String last = null;
        for (String message : unity()) {
            // Later matches overwrite earlier ones; "MusicPlayer.onGotCurrentTime(3000)" gives
            // "3000".
            if (message.startsWith(prefix)) last = message.substring(prefix.length(), message.length() - 1);
        }
        return last;
    }

    public boolean logged(String tag, String message) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> message.equals(log.msg));
    }

    public MediaPlayer mediaPlayer() throws Exception {
        Field field = service.get().getClass().getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        return (MediaPlayer) field.get(service.get());
    }

    public Notification notification() {
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        // Only the first shown notification is returned.
        return shown.isEmpty() ? null : shown.get(0);
    }

    /** The shown notification's button with that id name, as the status bar draws it. */
    public View button(String id) {
        // Inflates the notification's RemoteViews into a throwaway parent, as the status bar
        // would.
        View layout = notification().contentView.apply(activity, new FrameLayout(activity));
        return layout.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
    }

    /** A tap on a notification button: its intent is delivered to the running service. */
    public void tap(String id) {
        // Cleared first, so the started service read below is this tap's intent.
        shadowOf(activity.getApplication()).clearStartedServices();
        button(id).performClick();
        // Delivered with flags 0 and start id 1.
        service.withIntent(shadowOf(activity.getApplication()).getNextStartedService()).startCommand(0, 1);
        idle(0);
    }
}
