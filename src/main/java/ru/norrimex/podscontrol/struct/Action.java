/*
 * Media actions, each pairing a display label from string resources with a KeyEvent media key
 * code, looked up by label or by code. The labels are read through App.getInstance() when the enum
 * is first initialized, so that instance must exist before any Action is touched.
 */
package ru.norrimex.podscontrol.struct;

import android.view.KeyEvent;

import ru.norrimex.podscontrol.App;
import ru.norrimex.podscontrol.R;

public enum Action {
    PlayPause(App.getInstance().getResources().getString(R.string.action_play_pause), KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE), Next(App.getInstance().getResources().getString(R.string.action_next), KeyEvent.KEYCODE_MEDIA_NEXT),
    Prev(App.getInstance().getResources().getString(R.string.action_prev), KeyEvent.KEYCODE_MEDIA_PREVIOUS), None(App.getInstance().getResources().getString(R.string.action_none), KeyEvent.KEYCODE_UNKNOWN);

    private String name;
    private int code;
    Action(String name, int code) {
        this.name = name;
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return this.name;
    }

    /**
     * Matches the resource label, not the constant name. An unknown or null label yields None.
     */
    public static Action getByName(String name) {
        for (Action action : Action.values()) {
            if (action.name.equals(name))
                return action;
        }
        return None;
    }

    /**
     * Looks up by key code, not by ordinal; for example KEYCODE_MEDIA_NEXT returns Next, and any
     * unmatched code returns None.
     */
    public static Action indexOf(int num) {
        for (Action action : Action.values()) {
            if (action.code == num)
                return action;
        }
        return None;
    }
}
