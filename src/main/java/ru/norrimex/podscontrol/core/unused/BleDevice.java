/*
 * Wraps one BLE device and its GATT client. connect() starts a background thread that reopens the
 * GATT connection with autoConnect every two seconds until the system Bluetooth manager lists the
 * device as GATT-connected or five tries are spent. isConnected() asks the manager instead of
 * tracking callback state, and disconnect() tears the client down. The nested callback only prints
 * events for its own device.
 */
package ru.norrimex.podscontrol.core.unused;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.os.SystemClock;

import java.util.List;

import ru.norrimex.podscontrol.App;
import ru.norrimex.podscontrol.core.util.Logger;

public class BleDevice {
    private BluetoothDevice   device;
    private BluetoothManager  manager;
    private BluetoothGatt     gatt;
    private BleDeviceListener listener;
    /**
     * Remaining connection tries. It is -1 until connect() sets it to 5, and both connect() and
     * reconnect() count it down.
     */
    private int               attempts = -1;

    BleDevice(BluetoothManager manager, BluetoothDevice device)
    {
        this.manager = manager;
        this.device = device;
        this.listener = new BleDeviceListener(device);
    }

    void connect()
    {
        attempts = 5;

        new Thread(()->
        {
            // Each pass closes the previous client before opening a new one, so at most one client
            // stays open from this object; five passes with a 2 s sleep give up after about 10 s.
            while(attempts > 0 && !isConnected())
            {
                if(gatt != null) gatt.close();
                gatt = device.connectGatt(App.getInstance(), true, listener, BluetoothDevice.TRANSPORT_LE);
                SystemClock.sleep(2000);
                attempts--;
            }

            // attempts is 0 only when the loop ran all five passes, and the manager is asked once
            // more so a connection made during the last sleep still suppresses the log.
            if(attempts == 0 && !isConnected())
            {
                Logger.log("Подключение не было произведено");
            }
        }).start();
    }

    private void reconnect()
    {
        if(gatt != null) gatt.close();
        gatt = device.connectGatt(App.getInstance(), true, listener, BluetoothDevice.TRANSPORT_LE);
        System.out.println("Статус подключения: " + isConnected() + ". Попытка: " + attempts);
        attempts--;
    }

    /**
     * Needs gatt set by an earlier connect. Nulling it afterwards makes isConnected() return false
     * without querying the manager.
     */
    void disconnect()
    {
        System.out.println("Дисконнект от " + device.getName());

        gatt.disconnect();
        gatt.close();
        gatt = null;
    }

    public final boolean isConnected()
    {
        // A null gatt means connectGatt has not been called yet or disconnect() ran. That
        // reports false without asking the manager.
        if(gatt != null)
        {
            List<BluetoothDevice> devices = manager.getConnectedDevices(BluetoothProfile.GATT);
            if(devices != null)
                for(BluetoothDevice connectedDevice : devices)
                    if(connectedDevice.equals(device)) return true;
        }

        return false;
    }

    /**
     * Static, so it keeps its own device reference to filter callbacks by address.
     */
    private static class BleDeviceListener extends BluetoothGattCallback
    {
        private BluetoothDevice device;

        BleDeviceListener(BluetoothDevice device)
        {
            this.device = device;
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            System.out.println("Парсинг сервисов для " + device.getName());

            gatt.getServices();
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
            // Addresses are compared as strings, so state changes reported for any other device
            // are ignored.
            if(gatt.getDevice().getAddress().equals(device.getAddress()))
            {
                System.out.println("Статус подключения: " + status);
            }
        }
    }
}
