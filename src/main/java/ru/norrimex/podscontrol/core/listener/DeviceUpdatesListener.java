package ru.norrimex.podscontrol.core.listener;

import ru.norrimex.podscontrol.struct.DeviceInfo;

/**
  * Основной слушатель. Используется для слушания обновлений данных AirPods
  */
public interface DeviceUpdatesListener extends ListenerInterface {
    /**
     * Every call passes the same DeviceInfo instance, updated in place between calls.
     */
    void onChargeChanged(DeviceInfo info);
}
