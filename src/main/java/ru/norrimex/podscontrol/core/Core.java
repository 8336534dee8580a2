/*
 * Runs a foreground service that owns a KeyEventManager, which turns headset button presses into
 * actions, and a Scanner. Bound clients reach the running instance through CoreBinder.getService
 * and call its scan and listener methods. onStartCommand builds both objects, posts the ongoing
 * notification, and starts scanning if the battery setting is on. stopService closes both objects,
 * drops the notification and stops the service. Action changes from the UI go through the listener
 * returned by getOnActionChangedListener to the key manager.
 */
package ru.norrimex.podscontrol.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import ru.norrimex.podscontrol.App;
import ru.norrimex.podscontrol.R;
import ru.norrimex.podscontrol.activity.SettingsActivity;
import ru.norrimex.podscontrol.core.key.event.KeyEventManager;
import ru.norrimex.podscontrol.core.listener.DeviceUpdatesListener;
import ru.norrimex.podscontrol.core.listener.OnActionChangedListener;
import ru.norrimex.podscontrol.core.scanner.Scanner;
import ru.norrimex.podscontrol.core.util.Logger;
import ru.norrimex.podscontrol.struct.Action;

public class Core extends Service {
    private KeyEventManager keyManager;
    private Scanner scanner;

    private final IBinder binder = new CoreBinder();

    private OnActionChangedListener listener;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // These are built here, not in onCreate, so scan and listener methods must not be called
        // before the first start command or after stopService. A repeated start command closes
        // the ones it replaces.
        if (keyManager != null) keyManager.close();
        keyManager = new KeyEventManager();

        if (scanner != null) scanner.close();
        scanner = new Scanner();
        listener = new OnActionChangedListenerImpl();

        // Promotes the service to the foreground under notification id 10. The notification needs
        // its channel, which getNotification creates on API 26 and above.
        startForeground(10, getNotification());

        // Scanning starts on its own only when the user has enabled the battery charge display.
        if (Settings.needShowBatteryCharge()) {
            startScan();
        }

        // START_STICKY makes the system recreate the service after it is killed. onStartCommand
        // then runs again, possibly with a null intent, and rebuilds both objects.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Releases the scanner and key manager when the system destroys the service.
        stopService();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public boolean startScan() {
        // Returns false without starting when the scanner reports it cannot be used, so callers
        // can react to the failure.
        if (scanner.isCanBeUsed()) {
            scanner.start();
            return true;
        }

        return false;
    }

    public void stopScan() {
        scanner.stop();
    }

    public void stopService() {
        // Fields are nulled after closing, so a second call, such as onDestroy after an explicit
        // stop, skips the close calls.
        if (scanner != null) {
            scanner.close();
            scanner = null;
        }
        if (keyManager != null) {
            keyManager.close();
            keyManager = null;
        }

        Logger.log("Сервис останавливается");
        stopForeground(true);
        stopSelf();
    }

    /**
     * The class c is the key handed to the scanner. removeDeviceUpdatesListener takes only that
     * class to remove the entry.
     */
    public void addDeviceUpdatesListener(Class c, final DeviceUpdatesListener listener) {
        scanner.addDeviceUpdatesListener(c, listener);
    }

    public void removeDeviceUpdatesListener(Class c) {
        scanner.removeDeviceUpdatesListener(c);
    }

    /**
     * Returns null until the first start command has run.
     */
    public OnActionChangedListener getOnActionChangedListener() {
        return listener;
    }

    private Notification getNotification() {
        // The package name serves as both the channel id and the builder's channel id, so the two
        // match.
        final String id = getPackageName();

        String name = String.valueOf(getText(R.string.app_name));
        // Notification channels exist only from API 26. Creating a channel with an id that already
        // exists does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel chan = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(chan);
        }

        // Tapping the notification opens SettingsActivity in a fresh task, clearing any task
        // already present.
        return new NotificationCompat.Builder(this, id)
                .setShowWhen(false)
                .setOngoing(true)
                .setContentText(getResources().getText(R.string.core_airpods_connected))
                .setSmallIcon(R.mipmap.ic_status_bar_logo)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setContentIntent(PendingIntent.getActivity(App.getInstance(), 0, new Intent(App.getInstance(), SettingsActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK), 0))
                .build();
    }

    /**
     * Bound clients in the same process call getService to use the Core instance directly.
     */
    public class CoreBinder extends Binder {
        public Core getService() {
            return Core.this;
        }
    }

    class OnActionChangedListenerImpl implements OnActionChangedListener {

        @Override
        public void onChanged(Action action, boolean needDouble) {
            // Changes only the running key handler's in-memory action. Nothing is written to
            // Settings here.
            keyManager.setUserAction(action, needDouble);
        }
    }
}
