package ru.norrimex.podscontrol;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import ru.norrimex.podscontrol.core.BtAdapter;
import ru.norrimex.podscontrol.core.Core;
import ru.norrimex.podscontrol.core.Settings;
import ru.norrimex.podscontrol.core.listener.NotificationListener;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host for every test: Robolectric creates App from the manifest. It keeps static fields from
 * one test to the next, so those that hold the host's objects are pointed at this test's.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    protected App app;
    protected BluetoothAdapter adapter;

    @Before
    public void pointStaticsAtThisHost() {
        app = (App) RuntimeEnvironment.getApplication();
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        ReflectionHelpers.setStaticField(Settings.class, "prefs", PreferenceManager.getDefaultSharedPreferences(app));
        ReflectionHelpers.setStaticField(BtAdapter.class, "adapter", adapter);
        ReflectionHelpers.setStaticField(App.class, "core", null);
    }

    protected void grantNotificationAccess() {
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationListenerAccessGranted(
                new ComponentName(app, NotificationListener.class), true);
    }

    /** A maker whose phones have an autostart settings screen. */
    protected void autostartScreen() {
        ShadowBuild.setManufacturer("xiaomi");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName(
                "com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
    }

    /** Core as the system runs it for App: started, and handed to App's bindService. */
    protected Core bindableCore() {
        grantNotificationAccess();
        Core core = Robolectric.buildService(Core.class).create().startCommand(0, 1).get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, Core.class), core.onBind(null));
        return core;
    }

    protected Core startBoundCore() {
        Core core = bindableCore();
        App.startService();
        idle();
        return core;
    }

    /** The saved headset, paired and known to the headset profile as connected or not. */
    protected BluetoothDevice savedHeadset(boolean connected) {
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("Мои наушники");
        Settings.setMac(device.getAddress());
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        if (connected) shadowOf(headset).addConnectedDevice(device);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        return device;
    }

    /** An advert carrying Apple's manufacturer data (company id 0x004C). */
    protected static ScanResult appleAdvert(BluetoothDevice device, byte... data) {
        byte[] record = new byte[data.length + 4];
        record[0] = (byte) (data.length + 3);
        record[1] = (byte) 0xFF;
        record[2] = 0x4C;
        System.arraycopy(data, 0, record, 4, data.length);
        return new ScanResult(device, ScanRecord.parseFromBytes(record), -50, 0);
    }

    /** Clicks the view showing this text, as a user does. */
    protected static void click(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    protected Intent nextStartedActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
