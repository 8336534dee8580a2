package ru.norrimex.podscontrol.core.listener;

import android.service.notification.NotificationListenerService;

import ru.norrimex.podscontrol.App;
import ru.norrimex.podscontrol.core.util.Logger;

public class NotificationListener extends NotificationListenerService {
    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        Logger.log("Коннектед");
        // Сразу пытаемся узнать, подключены ли юзереские AirPods, и если да - запускаем сервис
        // Registered before the request, because the answer can arrive synchronously when
        // Bluetooth is off or a proxy is already held. It is keyed by this class, so a reconnect
        // replaces the callback rather than adding a second one.
        App.addRequestListener(getClass(), successfully -> {
            if (successfully) App.startService();
            // Removes itself after the first answer; the handler never drops non-null listeners.
            App.removeRequestListener(getClass());
        });
        App.requestAirpodsConnected();
    }

    @Override
    public void onListenerDisconnected() {
        super.onListenerDisconnected();
        Logger.log("Дисконнектед");
        App.stopService();
    }
}
