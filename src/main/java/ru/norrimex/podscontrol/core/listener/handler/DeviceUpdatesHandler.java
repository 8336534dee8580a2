/*
 * Passes each new DeviceInfo to every registered update listener and drops any entry whose value
 * is null.
 */
package ru.norrimex.podscontrol.core.listener.handler;

import java.util.ArrayList;

import ru.norrimex.podscontrol.core.listener.DeviceUpdatesListener;
import ru.norrimex.podscontrol.struct.DeviceInfo;

public class DeviceUpdatesHandler extends AbstractListenersHandler<DeviceUpdatesListener> {

    public void notifyAboutChangedCharge(DeviceInfo deviceInfo) {
        // Null entries are collected here and removed only after the loop, so removal never shifts
        // the indexes being walked.
        ArrayList<Integer> listenersToRemove = new ArrayList<>();
        for (int i = 0; i < listeners.size(); i++) {
            DeviceUpdatesListener listener = listeners.valueAt(i);
            if (listener == null) listenersToRemove.add(listeners.keyAt(i));
            else listener.onChargeChanged(deviceInfo);
        }
        removeListeners(listenersToRemove);
    }
}
