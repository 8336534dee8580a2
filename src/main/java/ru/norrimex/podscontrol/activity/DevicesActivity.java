/*
 * Lists the paired Bluetooth devices so the user can pick one. Tapping an entry saves that
 * device's MAC through Settings and opens SuccessActivity. A button opens the system Bluetooth
 * settings so the user can pair a device.
 */
package ru.norrimex.podscontrol.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.List;

import ru.norrimex.podscontrol.App;
import ru.norrimex.podscontrol.R;
import ru.norrimex.podscontrol.core.BtAdapter;
import ru.norrimex.podscontrol.core.Settings;
import ru.norrimex.podscontrol.struct.Device;

public class DevicesActivity extends AppCompatActivity {
    List<Device> devices;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_devices);

        // Fetched once in onCreate, so a device paired later appears only after the activity is
        // created again.
        devices = BtAdapter.getPairedDevices();
        ListView devicesList = findViewById(R.id.devicesList);
        // ArrayAdapter shows each Device by its toString.
        devicesList.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1, devices));

        devicesList.setOnItemClickListener((parent, view, position, id) -> {
            Settings.setMac(((Device) parent.getItemAtPosition(position)).getMac());
            startActivity(new Intent(this, SuccessActivity.class));
        });
    }

    @SuppressWarnings("UnusedParameters")
    public void goToBluetoothSettings(View view) {
        // Launched from the Application context, which is not an activity, so
        // FLAG_ACTIVITY_NEW_TASK is needed.
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        App.getInstance().startActivity(intent);
    }
}
