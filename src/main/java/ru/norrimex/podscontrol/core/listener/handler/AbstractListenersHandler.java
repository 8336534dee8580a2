/*
 * Keeps at most one listener per Class, stored under that class's hash code, for subclasses to
 * notify and prune.
 */
package ru.norrimex.podscontrol.core.listener.handler;

import android.util.SparseArray;

import java.util.ArrayList;

import ru.norrimex.podscontrol.core.listener.ListenerInterface;

/**
 * Own implementation of listeners universal observer
 * Is not perfect, but better than nothing
 */
public abstract class AbstractListenersHandler<T extends ListenerInterface> {
    SparseArray<T> listeners = new SparseArray<>();

    public final void addListener(Class clazz, T listener) {
        // Adding again with the same class replaces the earlier listener instead of adding a
        // second one.
        listeners.put(clazz.hashCode(), listener);
    }

    public final void removeListener(Class clazz) {
        listeners.remove(clazz.hashCode());
    }

    /**
     * Takes keys (class hash codes), not indexes; the parameter shadows the field, hence
     * this.listeners below.
     */
    final void removeListeners(ArrayList<Integer> listeners) {
        for (int i = 0; i < listeners.size(); i++) {
            this.listeners.remove(listeners.get(i).intValue());
        }
    }
}
