/*
 * Covers how Core is started and stopped without the UI: by the notification listener's connect
 * and disconnect, by ACL broadcasts for the saved headset, and by App's connection request. The
 * request asks App whether the headset is connected; it answers every registered request listener
 * and starts Core only when the answer is true. Core must be made bindable first, through
 * bindableCore or startBoundCore, so that App's bindService receives it and App.core() can be
 * compared with it.
 */
package ru.norrimex.podscontrol.core;

import android.app.Notification;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ru.norrimex.podscontrol.App;
import ru.norrimex.podscontrol.HostTest;
import ru.norrimex.podscontrol.activity.SettingsActivity;
import ru.norrimex.podscontrol.core.listener.NotificationListener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

public class BackgroundStartTest extends HostTest {

    @Test
    public void notificationListenerStartsCoreForTheConnectedHeadsetAndStopsItOnDisconnect() {
        savedHeadset(true);
        // bindableCore grants listener access, starts Core and registers its binder for App to
        // bind.
        Core core = bindableCore();
        NotificationListener listener = Robolectric.buildService(NotificationListener.class).create().get();

        // Connecting the listener with the saved headset connected starts Core and binds it to
        // App.
        listener.onListenerConnected();
        idle();
        assertEquals(Core.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertSame(core, App.core());

        // Disconnecting the listener clears App's core reference and makes Core stop itself.
        listener.onListenerDisconnected();
        assertNull(App.core());
        assertTrue(shadowOf(core).isStoppedBySelf());
    }

    @Test
    public void aclBroadcastsOfTheSavedHeadsetOnlyStartAndStopCoreThenAskAgain() throws Exception {
        BluetoothDevice headset = savedHeadset(false);
        Core core = bindableCore();

        // An ACL broadcast for a device other than the saved headset starts no service.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice("00:00:00:00:00:09")));
        idle();
        assertNull(shadowOf(app).getNextStartedService());

        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, headset));
        idle();
        assertSame(core, App.core());

        // The count of two must be reached within five seconds of the disconnect: App has to
        // answer its connection request twice after a disconnect.
        CountDownLatch askedAgain = new CountDownLatch(2);
        // The listener is keyed by this test class.
        App.addRequestListener(getClass(), connected -> askedAgain.countDown());
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, headset));
        idle();
        assertNull(App.core());
        assertTrue(askedAgain.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void coreRunsInTheForegroundScansWhenAskedAndStopsCleanly() {
        Settings.setShowBatteryChargeState(true);
        Core core = startBoundCore();

        Notification notification = shadowOf(core).getLastForegroundNotification();
        // Core's foreground notification is ongoing, and its content intent opens
        // SettingsActivity.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());
        assertSame(core, App.core());

        Object keyManager = getField(core, "keyManager");
        // A second start, with a null intent and startId 2, clears keyManager's session but keeps
        // the single scan callback, so the scan is not registered twice.
        core.onStartCommand(null, 0, 2);
        assertNull(getField(keyManager, "session"));
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());

        App.stopService();
        // App.stopService makes Core stop itself, leave the foreground and unregister its scan.
        assertTrue(shadowOf(core).isStoppedBySelf());
        assertTrue(shadowOf(core).isForegroundStopped());
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void aListenerThatRemovesItselfOnItsAnswerCostsTheNextOneNothing() {
        // The class with the smaller hash code gets the listener that removes itself. Removing it
        // during its answer must not make the other listener miss its own answer.
        Class<?> first = String.class.hashCode() < Integer.class.hashCode() ? String.class : Integer.class;
        ArrayList<Boolean> answers = new ArrayList<>();
        App.addRequestListener(first, connected -> App.removeRequestListener(first));
        App.addRequestListener(first == String.class ? Integer.class : String.class, answers::add);

        shadowOf(adapter).setEnabled(false);
        // With Bluetooth off, the request answers false.
        App.requestAirpodsConnected();
        assertEquals(Arrays.asList(false), answers);
    }

    @Test
    public void connectionRequestAnswersFromTheAdapterAndTheHeadsetProfile() {
        ArrayList<Boolean> answers = new ArrayList<>();
        App.addRequestListener(getClass(), answers::add);
        grantNotificationAccess();

        // First answer false: Bluetooth is off.
        shadowOf(adapter).setEnabled(false);
        App.requestAirpodsConnected();
        shadowOf(adapter).setEnabled(true);
        // Second answer false: Bluetooth is on but the saved headset is not connected, and no
        // service is started.
        BluetoothDevice headset = savedHeadset(false);
        App.requestAirpodsConnected();
        assertNull(shadowOf(app).getNextStartedService());

        // App's handler holds its own headset proxy; adding the device to it makes the third
        // answer true and starts Core.
        BluetoothHeadset profile = getField(getField(app, "handler"), "headset");
        shadowOf(profile).addConnectedDevice(headset);
        App.requestAirpodsConnected();
        assertEquals(Arrays.asList(false, false, true), answers);
        assertEquals(Core.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
