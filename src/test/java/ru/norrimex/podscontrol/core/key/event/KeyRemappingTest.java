/*
 * Drives the key event manager of a started core through simulated headset presses and checks
 * which media key pairs it forwards to another app's mocked media controller. Each test takes the
 * manager by reflection, lists mock controllers with the shadow media session service, and calls
 * the button callback directly. Forwarded events land in a shared list that assertSent checks and
 * clears. Timing is set either by waiting out the first press's delay or by holding the manager's
 * handler lock, so that two presses count together.
 */
package ru.norrimex.podscontrol.core.key.event;

import android.content.Intent;
import android.media.MediaPlayer;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.os.SystemClock;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaSessionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.norrimex.podscontrol.HostTest;
import ru.norrimex.podscontrol.core.Settings;
import ru.norrimex.podscontrol.struct.Action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

public class KeyRemappingTest extends HostTest {
    /**
     * Synchronized because the mock controllers add to it from whichever thread dispatches, while
     * the test thread polls its size.
     */
    private final List<KeyEvent> sent = Collections.synchronizedList(new ArrayList<>());
    private ShadowMediaSessionManager sessions;

    @Before
    public void mediaSessions() {
        sessions = shadowOf(app.getSystemService(MediaSessionManager.class));
    }

    /** Another app's media session, as the media session service lists it. */
    private MediaController player(String packageName) {
        MediaController controller = mock(MediaController.class);
        when(controller.getPackageName()).thenReturn(packageName);
        // Records each forwarded key event; List.add returns true, so the dispatch reports the
        // event as taken.
        when(controller.dispatchMediaButtonEvent(any())).thenAnswer(call -> sent.add(call.getArgument(0)));
        return controller;
    }

    private KeyEventManager keyManager() {
        // Reads the private keyManager field of the core that HostTest starts and binds.
        return getField(startBoundCore(), "keyManager");
    }

    /** A headset press, as the media session receives it. */
    private static boolean press(KeyEventManager manager) {
        // Only a down event is passed in, so the up half that assertSent expects must come from
        // the manager itself; the callback's handled flag is returned.
        return manager.new ButtonsCallback().onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)));
    }

    private void assertSent(int keyCode) {
        // Expects exactly one down then one up with the same key code, and clears the list so the
        // next step starts empty.
        assertEquals(2, sent.size());
        assertEquals(KeyEvent.ACTION_DOWN, sent.get(0).getAction());
        assertEquals(KeyEvent.ACTION_UP, sent.get(1).getAction());
        assertEquals(keyCode, sent.get(0).getKeyCode());
        assertEquals(keyCode, sent.get(1).getKeyCode());
        sent.clear();
    }

    @Test
    public void pressesBecomeTheDoubleAndQuadActionsForTheOtherPlayer() {
        Settings.setUserAction(Action.PlayPause, true);
        Settings.setUserAction(Action.Next, false);
        KeyEventManager manager = keyManager();
        // The manager's media session must be active before presses can reach it.
        assertTrue(((MediaSessionCompat) getField(manager, "session")).isActive());
        sessions.addController(player("com.player"));

        long pressed = SystemClock.uptimeMillis();
        assertTrue(press(manager));
        long waited = System.currentTimeMillis();
        // Spins for up to 5 s waiting for the delayed pair rather than sleeping a fixed time.
        while (sent.size() < 2 && System.currentTimeMillis() - waited < 5000)
            Thread.yield();
        // A single press is sent only after at least 700 ms have passed since it arrived.
        assertTrue(SystemClock.uptimeMillis() - pressed >= 700);
        assertSent(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);

        // Holding the handler keeps the first press's 700 ms wait from ending before the second.
        synchronized (getField(manager, "handler")) {
            press(manager);
            press(manager);
        }
        assertSent(KeyEvent.KEYCODE_MEDIA_NEXT);
    }

    @Test
    public void noneSendsNothingAndNoPlayerLeavesThePressUnhandled() {
        KeyEventManager manager = keyManager();
        // With no player session listed, the press is reported as unhandled.
        assertFalse(press(manager));

        sessions.addController(player("com.player"));
        synchronized (getField(manager, "handler")) {
            press(manager);
            press(manager);
        }
        // No action was set in this test, so even two presses forward nothing.
        assertTrue(sent.isEmpty());
    }

    @Test
    public void followsTheFirstSessionOfAnotherApp() {
        KeyEventManager manager = keyManager();
        ControllersHandler controllers = getField(manager, "controllersHandler");
        MediaController player = player("com.player");
        MediaPlayer silence = getField(manager, "player");

        // A session from this app's own package is skipped: there is no current controller, and
        // the manager's MediaPlayer is already in the END state.
        sessions.addController(player(app.getPackageName()));
        assertNull(controllers.getCurrentController());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(silence).getState());
        // Adding another app's session makes that session the current controller.
        sessions.addController(player);
        assertSame(player, controllers.getCurrentController());

        // After clearing, only an own-package session remains, so the current controller goes back
        // to null.
        sessions.clearControllers();
        sessions.addController(player(app.getPackageName()));
        assertNull(controllers.getCurrentController());
    }
}
