/*
 * Asks the user to turn on Bluetooth, then carries on to a target screen. The caller names that
 * activity in the "class" string extra. When the system enable dialog returns RESULT_OK, the
 * activity opens the target, if it could be resolved, and closes itself. On any other result it
 * stays open so the user can try again.
 */
package ru.norrimex.podscontrol.activity;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import ru.norrimex.podscontrol.R;

public class BluetoothActivity extends AppCompatActivity {
    /**
     * The request code sent with the enable request and checked in onActivityResult.
     */
    private static int REQUEST_ENABLE_BT = 1;

    /**
     * Null when the extra is missing or names no loadable class; after enabling, the activity then
     * only finishes.
     */
    private Class classActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        classActivity = getClassActivity();
        setContentView(R.layout.activity_bluetooth);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,  resultCode,  data);
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == RESULT_OK) {
                if (classActivity != null)
                    startActivity(new Intent(this, classActivity));
                finish();
            }
        }
    }

    /**
     * Takes a View so it can serve as a click handler.
     */
    public void requestEnableBluetooth(View view) {
        startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
    }

    /**
     * For example, IntroActivity passes DevicesActivity's full class name, which Class.forName
     * resolves.
     */
    private Class getClassActivity() {
        String className = getIntent().getStringExtra("class");
        if (className == null)
            return null;
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
