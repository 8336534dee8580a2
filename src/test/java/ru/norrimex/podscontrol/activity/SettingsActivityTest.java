/*
 * Exercises the main settings screen against the host's fake adapter, preferences and, where
 * needed, a running Core. Every test starts from a connected saved headset and a configured app,
 * and a test that needs otherwise overrides that itself. Some tests check only what the screen
 * shows. Others check that a control's change reaches Settings and the running service: tap
 * actions reach the key handler, and the charge switch registers a BLE scan whose results fill the
 * charge rows. The warnings, links, exit and reset are followed through the intents they start,
 * read from the shadow app's queue.
 */
package ru.norrimex.podscontrol.activity;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.norrimex.podscontrol.App;
import ru.norrimex.podscontrol.HostTest;
import ru.norrimex.podscontrol.R;
import ru.norrimex.podscontrol.core.Core;
import ru.norrimex.podscontrol.core.Settings;
import ru.norrimex.podscontrol.struct.Action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

public class SettingsActivityTest extends HostTest {
    /**
     * The saved headset. It is also used as the sender of the fake advert in the charge test.
     */
    private BluetoothDevice headset;

    @Before
    public void configured() {
        // Must run before any activity is built: the title and connection state are read as the
        // screen is created and resumed.
        headset = savedHeadset(true);
        Settings.setAppConfigured(true);
    }

    @Test
    public void firstRunOpensOnboardingAndFinishes() {
        // Unconfigured, the screen finishes during onCreate, so only create() is run, and it hands
        // over to the intro.
        Settings.setAppConfigured(false);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).create().get();

        assertTrue(activity.isFinishing());
        assertEquals(IntroActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void configuredShowsTheSettingsScreen() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        assertFalse(activity.isFinishing());
        assertTrue(activity.findViewById(R.id.spinner_double_tap).isShown());
    }

    @Test
    public void tapSpinnersShowSaveAndHandOnTheAction() {
        // Prev is saved under the false key and later shows on the quad-tap spinner, so false maps
        // to quad tap and true to double tap, as the later getUserAction(true) check bears out.
        Settings.setUserAction(Action.Prev, false);
        Core core = startBoundCore();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Spinner doubleTap = activity.findViewById(R.id.spinner_double_tap);
        Spinner quadTap = activity.findViewById(R.id.spinner_quad_tap);

        // The spinner lists every Action in declaration order, which is why
        // setSelection(Action.Next.ordinal()) selects Next.
        assertEquals(Action.values().length, doubleTap.getCount());
        assertEquals(Action.None, doubleTap.getSelectedItem());
        assertEquals(Action.Prev, quadTap.getSelectedItem());

        doubleTap.setSelection(Action.Next.ordinal());
        // The spinner's selection callback is posted to the looper, so idle() is needed before the
        // saved value can be read.
        idle();

        assertEquals(Action.Next, Settings.getUserAction(true));
        // Reads the running core's keyManager.handler.doubleAction by reflection, showing the new
        // choice reaches the service without a restart.
        assertEquals(Action.Next, getField(getField(getField(core, "keyManager"), "handler"), "doubleAction"));
    }

    @Test
    public void resumeShowsTheHeadsetAndItsConnectionUntilPause() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        TextView subTitle = controller.get().findViewById(R.id.generalSubTitle);

        // The title shows the name that savedHeadset gave the device.
        assertEquals("Мои наушники", ((TextView) controller.get().findViewById(R.id.generalTitle)).getText().toString());
        assertEquals(app.getString(R.string.general_connected), subTitle.getText().toString());
        assertEquals(app.getColor(R.color.textGreenColor), subTitle.getCurrentTextColor());

        controller.pause();
        // onPause unregisters the screen from App's handler, so its listeners SparseArray is empty
        // again.
        assertEquals(0, ((SparseArray<?>) getField(getField(app, "handler"), "listeners")).size());
    }

    @Test
    public void disconnectedHeadsetShowsRedAndResetsTheCharge() {
        // Called again, this swaps in a headset profile that does not list the device, while the
        // saved address stays the same.
        savedHeadset(false);
        Settings.setShowBatteryChargeState(true);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TextView subTitle = activity.findViewById(R.id.generalSubTitle);

        assertEquals(app.getString(R.string.general_disconnected), subTitle.getText().toString());
        assertEquals(app.getColor(R.color.textRedColor), subTitle.getCurrentTextColor());
        // When the headset is disconnected, the left row's progress indicator is hidden even
        // though the charge display is switched on.
        assertEquals(View.GONE, activity.findViewById(R.id.charge_ll_left).findViewById(R.id.charge_progress).getVisibility());
    }

    @Test
    public void chargeSwitchScansAndShowsTheAdvertisedCharge() {
        // The switch can only start a scan through a running, bound Core.
        startBoundCore();
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity activity = controller.get();
        View left = activity.findViewById(R.id.charge_ll_left);
        View right = activity.findViewById(R.id.charge_ll_right);
        View box = activity.findViewById(R.id.charge_ll_case);
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();

        ((Switch) activity.findViewById(R.id.charge_switcher)).setChecked(true);
        assertTrue(Settings.needShowBatteryCharge());
        // Exactly one scan callback is registered, so the later lookup by iterator().next() gets
        // the right one.
        assertEquals(1, shadowOf(scanner).getScanCallbacks().size());
        assertTrue(left.findViewById(R.id.charge_progress).isShown());

        // Back on the screen, the connected headset's charge is followed.
        controller.pause().resume();
        // A 27-byte manufacturer payload. appleAdvert adds the length, type and company-id header,
        // and every byte not set here stays zero.
        byte[] data = new byte[27];
        data[0] = 0x07;
        data[1] = 0x19;
        data[5] = 0x20;
        data[6] = 0x28;
        data[7] = 0x05;
        // The result is handed straight to the registered scan callback, as the scanner would do;
        // idle() lets the screen apply it.
        shadowOf(scanner).getScanCallbacks().iterator().next().onScanResult(1, appleAdvert(headset, data));
        idle();
        // The icons follow ChargeLayout's ranges: 85 falls in 76–100, giving the full icon; 25
        // falls in 1–25; 55 falls in 51–75.
        assertCharge(left, "85%", R.drawable.ic_battery100);
        assertCharge(right, "25%", R.drawable.ic_battery_25);
        assertCharge(box, "55%", R.drawable.ic_battery_75);

        ((Switch) activity.findViewById(R.id.charge_switcher)).setChecked(false);
        assertFalse(Settings.needShowBatteryCharge());
        assertTrue(shadowOf(scanner).getScanCallbacks().isEmpty());
        // When switched off, the scan is unregistered and the charge rows are dimmed to alpha 0.4.
        assertEquals(0.4f, left.getAlpha(), 0.001);
    }

    /**
     * Checks the text, the icon's resource id and that the progress indicator is gone once a value
     * has arrived.
     */
    private static void assertCharge(View layout, String value, int icon) {
        assertEquals(value, ((TextView) layout.findViewById(R.id.charge_value)).getText().toString());
        ImageView battery = layout.findViewById(R.id.charge_battery);
        assertEquals(icon, shadowOf(battery.getDrawable()).getCreatedFromResId());
        assertFalse(layout.findViewById(R.id.charge_progress).isShown());
    }

    /** Opens the settings screen, checks the warning shows, taps it and accepts its dialog. */
    private Intent acceptWarning(int warningId) {
        // A fresh screen is built on each call, so the warning's visibility reflects the state set
        // up just before.
        View warning = Robolectric.buildActivity(SettingsActivity.class).setup().get().findViewById(warningId);

        assertTrue(warning.isShown());
        warning.performClick();
        // Only the dialog's positive button starts the navigation; idle() flushes anything it
        // posts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return nextStartedActivity();
    }

    @Test
    public void missingNotificationAccessWarnsAndLeadsToListenerSettings() {
        assertEquals(android.provider.Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS,
                acceptWarning(R.id.warning_notifications).getAction());

        // A phone without that screen gets the main settings.
        ComponentName settings = new ComponentName("com.android.settings", "Settings");
        // With checkActivities(true), Robolectric makes startActivity throw when no activity
        // resolves the intent. The listener-settings intent then fails, and the fallback to
        // ACTION_SETTINGS runs.
        shadowOf(app).checkActivities(true);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(settings);
        IntentFilter filter = new IntentFilter(android.provider.Settings.ACTION_SETTINGS);
        // Implicit intents passed to startActivity resolve only to filters carrying
        // CATEGORY_DEFAULT, so without this line the fallback would fail too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(settings, filter);
        assertEquals(android.provider.Settings.ACTION_SETTINGS, acceptWarning(R.id.warning_notifications).getAction());
    }

    @Test
    public void autostartWarningLeadsToAppSettingsOnMakersWithAnAutostartScreen() {
        autostartScreen();
        Intent settings = acceptWarning(R.id.warning_autostart);
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The app's details screen is addressed by a package: URI naming this app.
        assertEquals("package:ru.norrimex.podscontrol", settings.getDataString());
    }

    @Test
    public void donateAndPolicyOpenTheirPages() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        activity.findViewById(R.id.donating_btn).performClick();
        assertEquals(DonatingActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.policy).performClick();
        Intent policy = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        // Only the https scheme is checked, not the full address.
        assertTrue(policy.getDataString().startsWith("https://"));
    }

    @Test
    public void exitClosesTheTaskWithAToast() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        // The exit control is found by its visible text and clicked through HostTest.click.
        click(activity.getWindow().getDecorView(), "Выйти");
        assertTrue(activity.isFinishing());
        assertEquals(app.getString(R.string.general_toast_text), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resetKeepsOnlyTheBatteryFlagStopsTheServiceAndOpensOnboarding() {
        Settings.setUserAction(Action.Next, true);
        Settings.setShowBatteryChargeState(true);
        Core core = startBoundCore();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        click(activity.getWindow().getDecorView(), "Сбросить настройки");
        // Reset clears the saved headset address and the tap actions, and marks the app as not
        // configured.
        assertEquals("", Settings.getMac());
        assertEquals(Action.None, Settings.getUserAction(true));
        assertFalse(Settings.isAppConfigured());
        // The battery display flag is the one setting that survives a reset.
        assertTrue(Settings.needShowBatteryCharge());
        // App's core reference is dropped, and Core stopped itself rather than being stopped from
        // outside.
        assertNull(App.core());
        assertTrue(shadowOf(core).isStoppedBySelf());
        assertEquals(IntroActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }
}
