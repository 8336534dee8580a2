package ru.norrimex.podscontrol.core.receiver;

import android.app.ActivityManager;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import ru.norrimex.podscontrol.App;
import ru.norrimex.podscontrol.core.Core;
import ru.norrimex.podscontrol.core.Settings;

public class BluetoothConnectionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts without a device extra are ignored.
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

        if (device != null) {

            // Only the saved address reacts; other devices' connections never start or stop the
            // service.
            if (device.getAddress().equals(Settings.getMac())) {
                String action = intent.getAction();
                if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                    App.startService();
                } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                    App.stopService();
                }
                // Scheduled for every matching broadcast, whatever its action, so a disconnect is
                // followed by a fresh check that starts the service again if the device is still
                // listed as connected. Each broadcast creates its own Timer, which ends its thread
                // after the check.
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        App.requestAirpodsConnected();
                        timer.cancel();
                    }
                }, 1500L); // Повторный запрос состояния с задержкой в 1.5 секунды
            }
        }
    }

    private void launchApp(Context context) {
        Intent launcher = new Intent(context, Core.class);
        // From API 26 a background start must go through startForegroundService, and the service
        // must then call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(launcher);
        } else {
            context.startService(launcher);
        }
    }

    private boolean isAppLaunched(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) return false;
        List<ActivityManager.RunningAppProcessInfo> procInfos = manager.getRunningAppProcesses();
        for (int i = 0; i < procInfos.size(); i++) {
            // Matches only the process whose name equals the package name exactly.
            if (procInfos.get(i).processName.equals("ru.norrimex.podscontrol")) {
                return true;
            }
        }
        return false;
    }
}
