/*
 * Shows the activity_subscription layout resource. It does nothing more than inflate that layout.
 */
package ru.norrimex.podscontrol.activity.unused;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import ru.norrimex.podscontrol.R;

public class SubscriptionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription);
    }
}
