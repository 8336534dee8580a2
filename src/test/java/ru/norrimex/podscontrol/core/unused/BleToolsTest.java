/*
 * Checks three Bluetooth LE helpers against Robolectric shadows: the ScannerTest scan tool, the
 * PodsDataAnalyzer advert logger and BleDevice's GATT connection. Before each test, System.out is
 * swapped for an in-memory stream, and it is restored afterwards. printed() returns what was
 * written and empties the buffer, so each check sees only new output.
 */
package ru.norrimex.podscontrol.core.unused;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import ru.norrimex.podscontrol.HostTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

public class BleToolsTest extends HostTest {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream systemOut;
    private BluetoothDevice first;
    private BluetoothDevice second;

    @Before
    public void printedLines() {
        systemOut = System.out;
        // Auto-flush makes each println reach the buffer before it is read back.
        System.setOut(new PrintStream(out, true));
        first = adapter.getRemoteDevice("00:00:00:00:00:01");
        second = adapter.getRemoteDevice("00:00:00:00:00:02");
    }

    @After
    public void restoreOut() {
        System.setOut(systemOut);
    }

    private String printed() {
        String text = out.toString();
        out.reset();
        return text;
    }

    @Test
    public void scannerTestPrintsEachChangeOfTheFirstAppleDevicesPayload() {
        ScannerTest tool = new ScannerTest();
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        tool.start();
        // Only the first filter of the first active scan is checked.
        assertEquals(0x4C, scanner.getActiveScans().get(0).scanFilters().get(0).getManufacturerId());
        ScanCallback callback = scanner.getScanCallbacks().iterator().next();

        // The first advert of the first device prints nothing. The repeat of 07 A2 and the second
        // device's advert also print nothing, so the single printed line is the change to 07 A2.
        callback.onScanResult(1, appleAdvert(first, (byte) 7, (byte) 1));
        callback.onScanResult(1, appleAdvert(first, (byte) 7, (byte) 0xA2));
        callback.onScanResult(1, appleAdvert(first, (byte) 7, (byte) 0xA2));
        callback.onScanResult(1, appleAdvert(second, (byte) 7, (byte) 3));
        String lines = printed();
        assertTrue(lines.endsWith("[00:00:00:00:00:01]: 07 A2\n"));
        assertEquals(1, lines.split("\n").length);

        // Stopping unregisters every callback; the reference captured earlier is still the one fed
        // after the restart.
        tool.stop();
        assertTrue(scanner.getScanCallbacks().isEmpty());
        tool.start();
        // After the restart the second device is the first seen, so its change from 03 to 04 ends
        // the output.
        callback.onScanResult(1, appleAdvert(second, (byte) 7, (byte) 3));
        callback.onScanResult(1, appleAdvert(second, (byte) 7, (byte) 4));
        assertTrue(printed().endsWith("[00:00:00:00:00:02]: 07 04\n"));
    }

    @Test
    public void analyzerLogsEachAdvertsKindAndPerAddressDiffs() {
        PodsDataAnalyzer analyzer = new PodsDataAnalyzer();
        byte[] payload = new byte[27];
        payload[0] = 7;

        // A flags record plus a short manufacturer record logs one Flags line; the expected text
        // pins its exact format.
        analyzer.onScanResult(1, new ScanResult(first, ScanRecord.parseFromBytes(
                new byte[] {2, 0x01, 0x06, 4, (byte) 0xFF, 0x4C, 0, 12}), -50, 0));
        // A record that carries only a local name logs the Local name line.
        analyzer.onScanResult(1, new ScanResult(first, ScanRecord.parseFromBytes(
                new byte[] {3, 0x09, 'P', 'C'}), -50, 0));
        // The same payload prints only the address line for the first address and an empty diff
        // for the second. After byte 2 changes, it prints a diff of two dashes and then 48 zeros.
        analyzer.onScanResult(1, appleAdvert(first, payload));
        analyzer.onScanResult(1, appleAdvert(second, payload));
        payload[2] = 0x1F;
        analyzer.onScanResult(1, appleAdvert(second, payload));

        assertEquals(":: 00:00:00:00:00:01\n:: Flags, length: 2, type: 12, add: 4\n"
                + ":: 00:00:00:00:00:01\n:: Local name\n"
                + ":: 00:00:00:00:00:01\n"
                + ":: 00:00:00:00:00:02\n:: address: 00:00:00:00:00:02, diff: \n"
                + ":: 00:00:00:00:00:02\n:: address: 00:00:00:00:00:02, diff: --" + "0".repeat(48) + "\n",
                printed());
    }

    @Test
    public void bleDeviceRetriesTheGattConnectionAndReportsItsState() {
        BluetoothManager manager = app.getSystemService(BluetoothManager.class);
        BleDevice device = new BleDevice(manager, first);

        // connect keeps retrying while the test spins until the private attempts counter reaches
        // zero or 5 s pass.
        device.connect();
        long started = System.currentTimeMillis();
        while ((int) getField(device, "attempts") > 0 && System.currentTimeMillis() - started < 5000)
            Thread.yield();
        List<BluetoothGatt> gatts = shadowOf(first).getBluetoothGatts();
        // Five GATT objects mean five connection attempts, and the fourth was closed before the
        // next one.
        assertEquals(5, gatts.size());
        assertTrue(shadowOf(gatts.get(3)).isClosed());
        assertFalse(device.isConnected());

        // isConnected follows the Bluetooth manager's GATT connection state, so marking the device
        // connected there makes it report true.
        shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, first);
        assertTrue(device.isConnected());
        // After disconnect the device reports not connected and the fifth GATT is closed.
        device.disconnect();
        assertFalse(device.isConnected());
        assertTrue(shadowOf(gatts.get(4)).isClosed());
    }
}
