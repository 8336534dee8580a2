/*
 * Starts, binds and stops the Core service, and lets the rest of the app reach it through static
 * methods. The Application keeps a static reference to itself and to the bound Core. Every public
 * static method locks on App.class and forwards either to a ConnectionRequestHandler, which does
 * not need the service, or to Core. Core exists only after startService has run and the binding
 * has connected, so until then Core calls do nothing, tryStartScan returns false and
 * getOnActionChangedListener returns null.
 */
package ru.norrimex.podscontrol;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;

import ru.norrimex.podscontrol.core.Core;
import ru.norrimex.podscontrol.core.listener.ConnectionRequestListener;
import ru.norrimex.podscontrol.core.listener.DeviceUpdatesListener;
import ru.norrimex.podscontrol.core.listener.OnActionChangedListener;
import ru.norrimex.podscontrol.core.listener.handler.ConnectionRequestHandler;
import ru.norrimex.podscontrol.core.util.Logger;
import ru.norrimex.podscontrol.core.util.Util;

public class App extends Application {
    /**
     * Set in onCreate, so it is filled once the platform has created the Application.
     */
    @SuppressLint("StaticFieldLeak")
    private static App app;
    /**
     * Null until onServiceConnected runs, and cleared again by onServiceDisconnected or
     * stopServicePrivate; null means the service is not bound.
     */
    private static Core core;

    /**
     * An instance field that does not depend on the service, so request listeners can be added and
     * requests sent before Core is connected.
     */
    private ConnectionRequestHandler handler = new ConnectionRequestHandler();
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        boolean mServiceBound = false;
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mServiceBound = false;
            core = null;
        }
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Assumes the binder comes from Core; binding to any other service here would throw
            // ClassCastException.
            core = ((Core.CoreBinder) service).getService();
            Logger.log("Сервис запустился");
            mServiceBound = true;
        }
    };

    @Override
    public void onCreate() {
        // Assigned before super.onCreate so that getInstance returns the platform-created
        // Application and not a new object.
        app = this;
        super.onCreate();
    }

    public static void startService() {
        synchronized (App.class) {
            getInstance().startServicePrivate();
        }
    }

    public static void stopService() {
        synchronized (App.class) {
            getInstance().stopServicePrivate();
        }
    }

    public static void addRequestListener(Class clazz, ConnectionRequestListener listener) {
        synchronized (App.class) {
            getInstance().handler.addListener(clazz, listener);
        }
    }

    public static void addDeviceUpdatesListener(Class clazz, DeviceUpdatesListener listener) {
        synchronized (App.class) {
            // The listener is dropped without notice if the service is not bound yet, so callers
            // must register after the connection is made.
            if (core == null)
                return;
            core.addDeviceUpdatesListener(clazz, listener);
        }
    }

    public static void removeRequestListener(Class clazz) {
        synchronized (App.class) {
            getInstance().handler.removeListener(clazz);
        }
    }

    public static void removeDeviceUpdatesListener(Class clazz) {
        synchronized (App.class) {
            if (core == null)
                return;
            core.removeDeviceUpdatesListener(clazz);
        }
    }

    public static void requestAirpodsConnected() {
        synchronized (App.class) {
            getInstance().handler.requestAirpodsConnected();
        }
    }

    public static boolean tryStartScan() {
        synchronized (App.class) {
            // Short-circuits to false while Core is unbound; otherwise returns whatever Core
            // reports for starting the scan.
            return core != null && core.startScan();
        }
    }

    public static void stopScan() {
        synchronized (App.class) {
            if (core != null)
                core.stopScan();
        }
    }

    public static App getInstance() {
        if (app == null)
            synchronized (App.class) {
                if (app == null)
                    app = new App();
            }
        return app;
    }

    public static Core core() {
        synchronized (App.class) {
            return core;
        }
    }

    public static OnActionChangedListener getOnActionChangedListener() {
        synchronized (App.class) {
            return core != null ? core.getOnActionChangedListener() : null;
        }
    }

    /**
     * Does nothing if Core is already bound or notifications are disabled, and logs the second
     * case. Otherwise it starts the service (as a foreground service on API 26 and later) and then
     * binds to it. Core is set later, asynchronously, in onServiceConnected, not before this
     * method returns.
     */
    private void startServicePrivate() {
        synchronized (this) {
            if (core != null)
                return;
        }
        if (!Util.notificationsEnabled()) {
            Logger.log("Уведомления не включены");
            return;
        }
        Intent intent = new Intent(this, Core.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForegroundService(intent);
        else
            startService(intent);
        bindService(intent, mServiceConnection, BIND_AUTO_CREATE);
    }

    private void stopServicePrivate() {
        synchronized (this) {
            if (core == null)
                return;
        }
        // Unbinding does not call onServiceDisconnected, so core still holds the local reference
        // when stopService is called on the next line.
        unbindService(mServiceConnection);
        core.stopService();
        core = null;
    }
}
