/*
 * Tracks which other app's media session is current, so forwarded key presses have a target. It
 * registers an active-sessions listener tied to the NotificationListener component and picks a
 * controller immediately. After that it re-picks on every change and then calls
 * KeyEventManager.Listener.onSessionChanged. close unregisters the listener.
 */
package ru.norrimex.podscontrol.core.key.event;

import android.content.ComponentName;
import android.content.Context;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;

import java.io.Closeable;
import java.util.List;

import ru.norrimex.podscontrol.App;
import ru.norrimex.podscontrol.core.listener.NotificationListener;
import ru.norrimex.podscontrol.core.util.Logger;

public class ControllersHandler implements Closeable {
    private MediaSessionManager manager;
    private MediaController currentController;
    private String currentPackageName;

    /**
     * The app's own package name, used to skip its own session when choosing a controller.
     */
    private final String appName = App.getInstance().getPackageName();

    private SessionsListener sessionsListener;
    private KeyEventManager.Listener managerListener;


    public ControllersHandler(KeyEventManager.Listener listener) {
        managerListener = listener;

        // The constructor already selects a controller, so getCurrentController is usable right
        // after construction.
        setupSessionsListener();
    }

    @Override
    public void close() {
        if (manager != null) {
            manager.removeOnActiveSessionsChangedListener(sessionsListener);
            // Setting manager to null makes a second close do nothing.
            manager = null;
        }
    }

    public MediaController getCurrentController() {
        return currentController;
    }

    private void setupSessionsListener() {
        manager = (MediaSessionManager) App.getInstance().getSystemService(Context.MEDIA_SESSION_SERVICE);
        sessionsListener = new SessionsListener();
        ComponentName notificationListener = new ComponentName(App.getInstance(), NotificationListener.class);
        // The platform throws SecurityException here unless this component is an enabled
        // notification listener.
        manager.addOnActiveSessionsChangedListener(sessionsListener, notificationListener);

        // Makes the initial choice, since the listener fires only on later changes.
        setupNewController(manager.getActiveSessions(notificationListener));
    }

    private void setupNewController(List<MediaController> controllerList) {
        if (controllerList == null) {
            Logger.log("Нет текущих сессий");
            return;
        }
        // Controllers are checked in the order the platform returns them. Take the list [B, A]
        // with A current: B is checked first and replaces A. With [own app, A] and nothing
        // current, the own entry is skipped and A is chosen.
        for (MediaController mc : controllerList) {
            String newPlayer = mc.getPackageName();
            if (newPlayer.equals(currentPackageName)) { // если снова новый плеер такой же, как текущий
                Logger.log("Текущий плеер остается тем же");
                return;
            } else if (newPlayer.equals(appName)) {
                Logger.log("Остался только плеер нашего приложения");
                continue; // плеер нашего приложения в расчет не берем
            }

            // плеер с сессией обнаружен
            currentController = mc;
            currentPackageName = mc.getPackageName();
            return;
        }

        // Reached when the list is empty or holds only this app's session; this clears the current
        // controller.
        resetController(); // сессия не была обнаружена
    }

    private void resetController() {
        currentController = null;
        currentPackageName = null;
    }

    class SessionsListener implements MediaSessionManager.OnActiveSessionsChangedListener {

        @Override
        public void onActiveSessionsChanged(List<MediaController> controllers) {
            if (controllers != null) {
                Logger.log("Новый сессии пришли");
                setupNewController(controllers);
                // Runs after every non-null change, even when the controller stayed the same.
                // KeyEventManager then restarts its silent playback.
                managerListener.onSessionChanged();
            } else
                Logger.log("Новых сессий нет");
        }
    }
}
