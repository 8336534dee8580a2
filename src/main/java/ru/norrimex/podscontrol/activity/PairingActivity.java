/*
 * Shows the pairing layout; the activity has no behaviour of its own beyond setting that layout.
 */
package ru.norrimex.podscontrol.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import ru.norrimex.podscontrol.R;

public class PairingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pairing);
    }
}
