/*
 * Covers the setup flow screens that come before settings, plus a few informational screens, each
 * built with Robolectric on the shared host. The flow runs as follows: enabling Bluetooth hands
 * over to the screen named in the "class" extra; the device list saves the tapped headset's
 * address and moves to the success screen; the success screen marks the app configured and opens
 * settings. Buttons are mostly found by their visible text and clicked. Results are read from
 * Settings and from the started-activity queue.
 */
package ru.norrimex.podscontrol.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;

import ru.norrimex.podscontrol.HostTest;
import ru.norrimex.podscontrol.R;
import ru.norrimex.podscontrol.activity.unused.MainActivity;
import ru.norrimex.podscontrol.activity.unused.SubscriptionActivity;
import ru.norrimex.podscontrol.core.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SetupScreensTest extends HostTest {

    /**
     * The decor view covers the whole window, so text searches also reach views outside the
     * content layout.
     */
    private static View screen(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    @Test
    public void bluetoothScreenAsksToEnableItThenOpensTheNamedScreen() {
        // The "class" extra holds the class name of the screen to open once Bluetooth is on.
        Intent intent = new Intent(app, BluetoothActivity.class).putExtra("class", DevicesActivity.class.getName());
        BluetoothActivity activity = Robolectric.buildActivity(BluetoothActivity.class, intent).setup().get();

        click(screen(activity), "Включить Bluetooth");
        // The enable request is started for a result, so its answer is fed back with
        // receiveResult.
        Intent request = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());

        // A cancelled request leaves the screen open; only RESULT_OK finishes it and starts the
        // named screen.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertFalse(activity.isFinishing());
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
        assertEquals(DevicesActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deviceListSavesTheTappedHeadset() {
        BluetoothDevice phone = adapter.getRemoteDevice("00:00:00:00:00:01");
        BluetoothDevice headset = adapter.getRemoteDevice("00:00:00:00:00:02");
        shadowOf(phone).setName("Телефон");
        shadowOf(headset).setName("Наушники");
        // Two bonded devices; each row shows the device's name.
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(Arrays.asList(phone, headset)));
        DevicesActivity activity = Robolectric.buildActivity(DevicesActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.devicesList);

        // populateItems lays out the adapter's rows so they exist as children that can be read.
        shadowOf(list).populateItems();
        ArrayList<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(((TextView) list.getChildAt(i)).getText().toString());
        assertEquals(2, rows.size());
        assertTrue(rows.containsAll(Arrays.asList("Телефон", "Наушники")));

        // The row to tap is found by name, so the test does not depend on the order of the rows.
        shadowOf(list).performItemClick(rows.indexOf("Наушники"));
        assertEquals("00:00:00:00:00:02", Settings.getMac());
        assertEquals(SuccessActivity.class.getName(), nextStartedActivity().getComponent().getClassName());

        click(screen(activity), "Настройки Bluetooth");
        assertEquals(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS, nextStartedActivity().getAction());
    }

    @Test
    public void successMarksTheAppConfiguredAndOpensSettings() {
        SuccessActivity activity = Robolectric.buildActivity(SuccessActivity.class).setup().get();

        click(screen(activity), "К настройкам");
        // Tapping the success screen's button sets the configured flag and opens SettingsActivity.
        assertTrue(Settings.isAppConfigured());
        assertEquals(SettingsActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void donateOpensTheDonationPage() {
        DonatingActivity activity = Robolectric.buildActivity(DonatingActivity.class).setup().get();

        activity.findViewById(R.id.donate_button).performClick();
        Intent page = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertTrue(page.getDataString().startsWith("https://"));
    }

    @Test
    public void infoScreensShowTheirLayouts() {
        ArrayList<View> found = new ArrayList<>();
        // Matches from both screens go into one list; two in total are expected.
        screen(Robolectric.buildActivity(PairingActivity.class).setup().get())
                .findViewsWithText(found, "Откройте футляр", View.FIND_VIEWS_WITH_TEXT);
        screen(Robolectric.buildActivity(SubscriptionActivity.class).setup().get())
                .findViewsWithText(found, "Подписка", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(2, found.size());
    }

    @Test
    public void analyzerJournalLogsStartAndStopWhileTheServiceIsBound() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView journal = activity.findViewById(R.id.journal_view);

        // With no running Core, Start writes nothing to the journal.
        click(screen(activity), "Старт");
        assertEquals("", journal.getText().toString());

        startBoundCore();
        click(screen(activity), "Старт");
        click(screen(activity), "Стоп");
        // Each event becomes its own line: a newline, an hh:mm:ss time, then the message.
        assertTrue(journal.getText().toString().matches(
                "\n\\d\\d:\\d\\d:\\d\\d: Сканирование началось\n\\d\\d:\\d\\d:\\d\\d: Сканирование закончилось"));
    }
}
