/*
 * Gives static access to the device's default Bluetooth adapter, which is read once when the class
 * loads. Every method treats a null adapter, meaning no Bluetooth hardware, as disabled, without a
 * scanner, with no paired devices, or with an unknown name.
 */
package ru.norrimex.podscontrol.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import ru.norrimex.podscontrol.struct.Device;

public class BtAdapter {
    private static BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    public static boolean isBluetoothEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    public static boolean isScannerExists() {
        return adapter != null && adapter.getBluetoothLeScanner() != null;
    }

    public static List<Device> getPairedDevices() {
        List<Device> list = new ArrayList<>();

        if (adapter != null) {
            Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
            // Each bonded device is copied into a Device holding only its address and name.
            for (BluetoothDevice bt : pairedDevices)
                list.add(new Device(bt.getAddress(), bt.getName()));
        }

        return list;
    }

    public static String getDeviceName(String mac){
        // getRemoteDevice throws IllegalArgumentException for a malformed MAC. The fallback label
        // applies when the adapter is missing or the device reports no name.
        String name = adapter != null ? adapter.getRemoteDevice(mac).getName() : null;
        if(name == null) name = "Наушники";
        return name;
    }
}
