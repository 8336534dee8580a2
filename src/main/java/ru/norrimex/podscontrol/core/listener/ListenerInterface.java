package ru.norrimex.podscontrol.core.listener;

/**
 * Любой слушатель должен имплементить данный интерфейс. Он предназначен на разрешение что используется
 * именно кастомный слушатель только из этого пакета
 */
public interface ListenerInterface {
}
