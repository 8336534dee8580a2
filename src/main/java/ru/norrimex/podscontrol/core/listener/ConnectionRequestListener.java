package ru.norrimex.podscontrol.core.listener;

/**
 * Слушатель подклчюения AirPods пользователя. Редкое событие.
 * Используется чтобы понимать запускать сервис постоянного сканирования состояния или нет
 */
public interface ConnectionRequestListener extends ListenerInterface {
    /**
     * Called with true only when the saved MAC is among the connected headset devices.
     */
    void onUserAirpodsStateChanged(boolean connected);
}
