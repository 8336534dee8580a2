/*
 * Feeds hand-built manufacturer adverts to the scan callback that Scanner registers, and records
 * the left, right and case charges carried by each notification. Setup starts one scanner and
 * takes its only callback from the shadow LE scanner. The tests then check the scan filter, how
 * the charge nibbles are read, and when a notification is raised.
 */
package ru.norrimex.podscontrol.core.scanner;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import ru.norrimex.podscontrol.HostTest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AdvertParsingTest extends HostTest {
    private final List<int[]> charges = new ArrayList<>();
    private ScanCallback callback;

    @Before
    public void scanning() {
        Scanner scanner = new Scanner();
        scanner.addDeviceUpdatesListener(getClass(), info -> charges.add(
                new int[] {info.getChargeOfLeft(), info.getChargeOfRight(), info.getChargeOfCase()}));
        scanner.start();
        callback = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
    }

    /**
     * Builds a 27-byte payload in which only index 0 (type), 1 (fixed), 5 (flags), 6 (bud
     * nibbles), 7 (case nibble) and 26 (last byte) are set; every other byte stays zero.
     */
    private ScanResult advert(int type, int flags, int buds, int box, int last) {
        byte[] data = new byte[27];
        data[0] = (byte) type;
        data[1] = 0x19;
        data[5] = (byte) flags;
        data[6] = (byte) buds;
        data[7] = (byte) box;
        data[26] = (byte) last;
        return appleAdvert(adapter.getRemoteDevice("00:00:00:00:00:0A"), data);
    }

    @Test
    public void scanFilterTakesOnlyTheHeadsetsAdverts() {
        ScanFilter filter = shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().get(0).scanFilters().get(0);

        // Type 0x07 passes the first filter and 0x10 does not.
        assertTrue(filter.matches(advert(0x07, 0, 0, 0, 0)));
        assertFalse(filter.matches(advert(0x10, 0, 0, 0, 0)));
    }

    @Test
    public void chargesFollowTheNibblesInTheOrderTheFlagSets() {
        callback.onScanResult(1, advert(0x07, 0x20, 0x93, 0x0F, 1));
        callback.onScanResult(1, advert(0x07, 0x00, 0xF0, 0x0A, 2));

        // Low nibble first with the flag, swapped without it; 0x0F is unknown for a bud and the case.
        assertArrayEquals(new int[] {35, 95, -1}, charges.get(0));
        // Worked example: 0xF0 without the flag gives left 0xF, read as -1, and right 0, read as
        // 5, while case 0x0A reads as 100. With the flag, 0x93 gives 3, read as 35, and 9, read as
        // 95, so each digit n from 0 to 9 reads as n*10+5.
        assertArrayEquals(new int[] {-1, 5, 100}, charges.get(1));
    }

    @Test
    public void onlyAChangeInTheLastFourBytesNotifies() {
        callback.onScanResult(1, advert(0x07, 0x20, 0x11, 0x01, 1));
        // A change at bytes 6 and 7 notifies; 0x22 and 0x02 read as 25 each.
        callback.onScanResult(1, advert(0x07, 0x20, 0x22, 0x02, 1));
        // Changing only byte 26 does not notify, so two notifications remain in total.
        callback.onScanResult(1, advert(0x07, 0x20, 0x22, 0x02, 2));

        assertEquals(2, charges.size());
        assertArrayEquals(new int[] {25, 25, 25}, charges.get(1));
    }
}
