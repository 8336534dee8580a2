package ru.norrimex.podscontrol.core.listener.handler;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

import ru.norrimex.podscontrol.App;
import ru.norrimex.podscontrol.core.Settings;
import ru.norrimex.podscontrol.core.listener.ConnectionRequestListener;
import ru.norrimex.podscontrol.core.util.Logger;

/**
 * Обработчик слушателей запроса на типа, есть ли пользовательские AirPods, и
 * он же наблюдает за пользовательскими AirPods и их состоянием
 */
public class ConnectionRequestHandler extends AbstractListenersHandler<ConnectionRequestListener> implements BluetoothProfile.ServiceListener, AutoCloseable {

    /**
     * Non-null only between onServiceConnected and onServiceDisconnected.
     */
    private BluetoothHeadset headset = null;

    @Override
    public void onServiceConnected(int profile, BluetoothProfile proxy) {
        headset = (BluetoothHeadset) proxy;
        // Answers the request that asked for the proxy, since getProfileProxy replies
        // asynchronously.
        parseConnectedDevices();
    }

    @Override
    public void onServiceDisconnected(int profile) {
        // Dropping the proxy makes the next request ask for a new one.
        headset = null;
    }

    /**
     * Для закрытия хэндлера. Сразу закрывает профиль клиента
     */
    @Override
    public void close() {
        BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
        // Nothing to release if no proxy was ever received.
        if (bta != null && headset != null)
            bta.closeProfileProxy(BluetoothProfile.HEADSET, headset);
    }

    /**
     * Main public function. The goal is to forcibly obtain the telephone adapter status from
     * the BT device and then immediately answer whether your AirPods (which you use with
     * this mobile application running) are connected or not.
     */
    public void requestAirpodsConnected() {
        BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
        if (bta != null) {
            if (!bta.isEnabled()) {
                Logger.log("Адаптер не включен");
                // Answers false at once, because no proxy request is made while the adapter is
                // off.
                processEvent(false); // Иначе при выключенном BT слушатели не получат ответа
            } else if (headset == null) {
                Logger.log("Прокси запрошен");
                // No answer yet; listeners are notified from onServiceConnected.
                bta.getProfileProxy(App.getInstance(), this, BluetoothProfile.HEADSET);
            } else {
                Logger.log("Парсинг девайсов по запросу");
                parseConnectedDevices();
            }
        } else {
            // Without an adapter no listener is ever notified, so one-shot callbacks stay
            // registered.
            Logger.log("Нет дефолтового адаптера");
        }
    }

    /**
     * Главная логика обработки подключения пользователя, после запроса его состояния
     */
    private void parseConnectedDevices() {
        if (headset != null) {
            List<BluetoothDevice> connectedDevices = headset.getConnectedDevices();
            final String ADDRESS = Settings.getMac();
            for (BluetoothDevice device : connectedDevices) {
                // Exact, case-sensitive string match against the saved address. An empty device
                // list falls through to false.
                if (device.getAddress().equals(ADDRESS)) {
                    processEvent(true);
                    return;
                }
            }
            processEvent(false);
        }
    }

    /**
     * Отсюда происходит оповещение всех слушателей запроса подключения пользовательских AirPods
     */
    private void notifyAndClearRequestListeners(boolean state) {
        // The loop walks a copy, so a listener that removes itself while answered does not shift
        // the indices; null keys are collected and removed after the loop.
        ArrayList<Integer> listenersToRemove = new ArrayList<>();
        SparseArray<ConnectionRequestListener> current = listeners.clone();
        for (int i = 0; i < current.size(); i++) {
            ConnectionRequestListener listener = current.valueAt(i);
            // Only null entries are dropped; listeners wanting a single answer must remove
            // themselves.
            if (listener == null) listenersToRemove.add(current.keyAt(i));
            else listener.onUserAirpodsStateChanged(state);
        }
        removeListeners(listenersToRemove);
    }

    private void processEvent(boolean state) {
        notifyAndClearRequestListeners(state);
        // A positive answer also starts the service, whether or not any listener is registered.
        if (state)
            App.startService();
    }
}
