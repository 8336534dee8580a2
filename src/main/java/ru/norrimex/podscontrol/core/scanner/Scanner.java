package ru.norrimex.podscontrol.core.scanner;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import java.io.Closeable;

import ru.norrimex.podscontrol.App;
import ru.norrimex.podscontrol.core.listener.DeviceUpdatesListener;
import ru.norrimex.podscontrol.core.listener.handler.DeviceUpdatesHandler;
import ru.norrimex.podscontrol.core.util.Util;
import ru.norrimex.podscontrol.struct.DeviceInfo;

/**
 * This implementation of class only observes and parses AirPods advertisings. If this is work normally, we must
 * update device info in our storage and call notifyAboutChangedCharge method of handler
 * (Actually, open to criticism)
 */
public class Scanner implements Closeable {
    private BluetoothLeScanner scanner;
    private ScanListener listener;
    private DeviceUpdatesHandler handler;

    private DeviceInfo info;

    /**
     * canBeUsed is true only when the LE scanner exists; scanner, listener, handler and info are
     * all set only in that case. Callers should check isCanBeUsed before start or stop.
     */
    private boolean canBeUsed = false, isScanning = false;

    @SuppressLint("MissingPermission")
    public Scanner() {
        BluetoothManager service = (BluetoothManager) App.getInstance().getSystemService(Context.BLUETOOTH_SERVICE);
        if (service == null) return;
        // Null when Bluetooth is off or LE is unsupported.
        scanner = service.getAdapter().getBluetoothLeScanner();
        if (scanner == null) return;
        canBeUsed = true;
        listener = new ScanListener();
        handler = new DeviceUpdatesHandler();
        info = new DeviceInfo();
    }

    @Override
    public void close() {
        // Stops only a running scan, unlike stop(), which always calls stopScan.
        if (isScanning) stop();
    }

    @SuppressLint("MissingPermission")
    public void start() {
        // Guards against registering the same callback twice.
        if (!isScanning) {
            scanner.startScan(Settings.getFilters(), Settings.getSettings(), listener);
            isScanning = true;
        }
    }

    @SuppressLint("MissingPermission")
    public void stop() {
        scanner.stopScan(listener);
        isScanning = false;
    }

    public void addDeviceUpdatesListener(Class clazz, DeviceUpdatesListener listener) {
        handler.addListener(clazz, listener);
    }

    public void removeDeviceUpdatesListener(Class clazz) {
        handler.removeListener(clazz);
    }

    public boolean isCanBeUsed() {
        return canBeUsed;
    }

    private class ScanListener extends ScanCallback {
        /**
         * Hex of the trailing 4 bytes of the last accepted record, used as a change marker.
         */
        private String last8HalfBytes = "";

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            if (result.getScanRecord() == null) return;
            // The returned array excludes the 2-byte company ID, so index 0 is the type byte the
            // filter matched.
            byte[] data = result.getScanRecord().getManufacturerSpecificData(Settings.APPLE_ID);
            if (data == null) return;
            String newHash = Util.toHex(getLast4Bytes(data));
            // Only changes in the trailing 4 bytes trigger an update; a change confined to earlier
            // bytes is not reported.
            if (!newHash.equals(last8HalfBytes)) { // The info has changed
                last8HalfBytes = newHash;
                updateInfo(data, info);
                handler.notifyAboutChangedCharge(info);
            }
        }

        /**
         * Copies right-aligned; an array shorter than 4 leaves the leading bytes zero, e.g. {a,b}
         * gives {0,0,a,b}.
         */
        private byte[] getLast4Bytes(byte[] array) {
            byte[] last4 = new byte[4];
            for (int i = array.length - 1, i2 = last4.length - 1; i >= 0 & i2 >= 0; i--, i2--)
                last4[i2] = array[i];
            return last4;
        }

        /**
         * Privat data package parser
         * Attention! This magic is integral, so, please, don't touch! (cautious)
         */
        private void updateInfo(byte[] data, DeviceInfo info) {
            int
            firstCharge = toCharge(data[6] & 0x0f),
            secondCharge = toCharge((data[6] & 0xf0) >> 4),
            caseCharge = toCharge(data[7] & 0x0f);
            // Flag 0x20 in byte 5 sets which nibble of byte 6 belongs to the first bud.
            if ((data[5] & 0x20) != 0) info.update(firstCharge, secondCharge, caseCharge); // No inversion
            else info.update(secondCharge, firstCharge, caseCharge); // With inversion
        }

        /**
         * Each 4-bit level maps as n*10+5, capped at 100: 3 gives 35, 9 gives 95, and 10 or more
         * gives 100. A nibble of 0x0f, for a bud or the case, is unknown.
         */
        private int toCharge(int nibble) {
            return nibble == 0x0f ? DeviceInfo.UNKNOWN_CHARGE : Math.min(nibble * 10 + 5, 100);
        }
    }
}
