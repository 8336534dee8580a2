/*
 * Final setup screen whose button marks the app configured and opens the settings screen, clearing
 * activities above it in the task.
 */
package ru.norrimex.podscontrol.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import ru.norrimex.podscontrol.R;
import ru.norrimex.podscontrol.core.Settings;

public class SuccessActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_success);
    }

    public void goToSettings(View view) {
        // Set before launching so SettingsActivity's onCreate check passes instead of sending the
        // user back to setup.
        Settings.setAppConfigured(true);
        startActivity(new Intent(this, SettingsActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
