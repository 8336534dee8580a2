package ru.norrimex.podscontrol.core.scanner;

import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;

import java.util.ArrayList;
import java.util.List;

public class Settings {
    // Фильтр по данным производителя Apple: байт 0 - тип (0x07), байт 1 - длина данных (25)
    // В 5-м байте флаг 0x20 задаёт порядок наушников, в 6-м - заряд наушников по 4 бита,
    // в 7-м (младшие 4 бита) - заряд кейса

    static final int APPLE_ID = 0x004c;

    /**
     * The filter array is 2 + 25 = 27 bytes long.
     */
    private static final byte ADV_DATA_HEADER_SIZE = 2;
    private static final byte AIRPODS_TYPE = 0x07;
    private static final byte ENCRYPT_DATA_COUNT = 0x19;

    static List<ScanFilter> getFilters() {
        List<ScanFilter> filters = new ArrayList<>();
        // Only the type and length bytes are compared; every other mask byte is zero, so its value
        // is ignored.
        filters.add(new ScanFilter.Builder().setManufacturerData(APPLE_ID, getEncryptData(), getEncryptDataMask()).build());
        return filters;
    }

    public static ScanSettings getSettings() {
        // A delay of 0 delivers each result immediately instead of in batches.
        return new ScanSettings.Builder().setReportDelay(0L).build();
    }

    private static byte[] getEncryptData() {
        byte[] encryptData = new byte[ADV_DATA_HEADER_SIZE + ENCRYPT_DATA_COUNT];
        encryptData[0] = AIRPODS_TYPE;
        encryptData[1] = ENCRYPT_DATA_COUNT;
        return encryptData;
    }

    private static byte[] getEncryptDataMask() {
        byte[] encryptDataMask = new byte[ADV_DATA_HEADER_SIZE + ENCRYPT_DATA_COUNT];

        // Only the first two bytes, type 0x07 and length 25, must match exactly.
        encryptDataMask[0] = (byte) 0xFF;
        encryptDataMask[1] = (byte) 0xFF;

        return encryptDataMask;
    }
}
