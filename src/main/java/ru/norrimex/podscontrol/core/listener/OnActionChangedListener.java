/*
 * Callback contract that receives an Action and whether it applies to AirPods.
 */
package ru.norrimex.podscontrol.core.listener;

import ru.norrimex.podscontrol.struct.Action;

public interface OnActionChangedListener {
    void onChanged(Action action, boolean forAirpods);
}
