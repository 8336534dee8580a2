/*
 * Checks the two Action lookups: indexOf maps a number to its action and falls back to None for an
 * unknown one, and getByName matches the localized string resource.
 */
package ru.norrimex.podscontrol.struct;

import org.junit.Test;

import ru.norrimex.podscontrol.HostTest;
import ru.norrimex.podscontrol.R;

import static org.junit.Assert.assertEquals;

public class ActionTest extends HostTest {

    @Test
    public void lookupsFindTheActionOrFallBackToNone() {
        assertEquals(Action.Next, Action.indexOf(87));
        assertEquals(Action.None, Action.indexOf(5));
        assertEquals(Action.Prev, Action.getByName(app.getString(R.string.action_prev)));
        // The bare constant name does not match, so None comes back.
        assertEquals(Action.None, Action.getByName("Prev"));
    }
}
