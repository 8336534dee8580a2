/*
 * Shows the donation screen. Its button logs an analytics event and then opens a payment web page
 * in the browser.
 */
package ru.norrimex.podscontrol.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

import ru.norrimex.podscontrol.App;
import ru.norrimex.podscontrol.R;

public class DonatingActivity extends AppCompatActivity {
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_donating);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        findViewById(R.id.donate_button).setOnClickListener((view) ->
                openDonatingPage()
        );
    }

    private void openDonatingPage() {
        // Logs the event with no parameters before the page opens.
        mFirebaseAnalytics.logEvent("donate_open_url", null);
        // Starts ACTION_VIEW from the Application context, so FLAG_ACTIVITY_NEW_TASK is set.
        App.getInstance().startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://money.yandex.ru/to/YOUR_WALLET_ID"))
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
