/*
 * Main screen once setup is done: when the app is not configured it hands off to the intro flow
 * and stops, otherwise it binds the double- and quad-tap spinners to stored actions and, if a
 * scanner exists, shows battery rows for left, right and case. On each resume it registers a
 * connection listener with App under this class as key, and onPause removes it. A connected report
 * then registers a device-updates listener, whose charge readings fill the three ChargeLayout
 * rows.
 */
package ru.norrimex.podscontrol.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import ru.norrimex.podscontrol.App;
import ru.norrimex.podscontrol.R;
import ru.norrimex.podscontrol.activity.support.ChargeLayout;
import ru.norrimex.podscontrol.core.BtAdapter;
import ru.norrimex.podscontrol.core.Settings;
import ru.norrimex.podscontrol.core.listener.ConnectionRequestListener;
import ru.norrimex.podscontrol.core.listener.DeviceUpdatesListener;
import ru.norrimex.podscontrol.core.listener.OnActionChangedListener;
import ru.norrimex.podscontrol.core.util.Logger;
import ru.norrimex.podscontrol.core.util.Util;
import ru.norrimex.podscontrol.struct.Action;
import ru.norrimex.podscontrol.struct.DeviceInfo;

public class SettingsActivity extends AppCompatActivity {

    private FirebaseAnalytics analytics;

    /**
     * Kept across pause and resume so the same instance is registered again; null until the first
     * subscription, which lets onPause skip removal.
     */
    private ConnectionRequestListener CRListener;
    private DeviceUpdatesListener DUListener;

    /**
     * Null when no scanner exists, since they are only looked up then; every use checks
     * leftAirpodLayout and treats the other two the same way.
     */
    private ChargeLayout leftAirpodLayout;
    private ChargeLayout rightAirpodLayout;
    private ChargeLayout caseLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returns before the content view is set, so analytics and the charge layouts stay null on
        // this path.
        if (!Settings.isAppConfigured()) {
            goToSetup();
            return;
        }

        analytics = FirebaseAnalytics.getInstance(this);

        setContentView(R.layout.activity_general);

        // true builds the double-tap spinner, false the quad-tap one.
        setTapSpinner(true);
        setTapSpinner(false);

        findViewById(R.id.donating_btn).setOnClickListener((View view) ->
                startActivity(new Intent(this, DonatingActivity.class)));
        findViewById(R.id.policy).setOnClickListener((View view) -> openPolicyPage());

        // The battery section is made visible only here; without a scanner the three layout fields
        // stay null.
        if (BtAdapter.isScannerExists()) {
            findViewById(R.id.battery_charge_layout).setVisibility(View.VISIBLE);
            leftAirpodLayout = findViewById(R.id.charge_ll_left);
            rightAirpodLayout = findViewById(R.id.charge_ll_right);
            caseLayout = findViewById(R.id.charge_ll_case);
            Switch chargeSwitcher = findViewById(R.id.charge_switcher);
            // Set before the listener is attached, so restoring the saved state does not call
            // setShowBatteryChargeState.
            chargeSwitcher.setChecked(Settings.needShowBatteryCharge());
            chargeSwitcher.setOnCheckedChangeListener((buttonView, isChecked) ->
                    setShowBatteryChargeState(isChecked));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (Util.manualAutostartExists()) {
            LinearLayout warningAutostart = findViewById(R.id.warning_autostart);
            // The visibility check means the click listener is attached once, on the first resume
            // that finds a manual autostart setting.
            if (warningAutostart.getVisibility() != View.VISIBLE) {
                warningAutostart.setVisibility(View.VISIBLE);
                warningAutostart.setOnClickListener((View view) ->
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.general_alert_autostart_title)
                                .setMessage(R.string.general_alert_autostart_message)
                                .setPositiveButton(
                                        R.string.general_alert_autostart_button_positive,
                                        (click, which) -> Util.goToAppSettings())
                                .setNegativeButton(
                                        R.string.general_alert_autostart_button_negative,
                                        (click, which) -> click.dismiss())
                                .show()
                );
            }
        }
        // Hidden when notifications are enabled and shown otherwise; checked on every resume, so a
        // change made in system settings shows up on return.
        setNotificationPermissionButtonInvisible(Util.notificationsEnabled());
        ((TextView) findViewById(R.id.generalTitle)).setText(
                BtAdapter.getDeviceName(Settings.getMac())
        );

        // Registered on every resume because onPause removes the listener.
        subscribeOnAirpodsConnection();
        // Re-applies the stored choice, which starts or stops the scan and sets the rows to match.
        setShowBatteryChargeState(Settings.needShowBatteryCharge());
    }

    @Override
    protected void onPause() {
        // Removal uses this class as key, the same key the subscribe methods register under.
        if (CRListener != null) App.removeRequestListener(getClass());
        if (DUListener != null) App.removeDeviceUpdatesListener(getClass());
        super.onPause();
    }

    /**
     * finishAffinity closes every activity of this affinity in the task, so back leaves the app
     * instead of returning to setup screens.
     */
    @Override
    public void onBackPressed() { finishAffinity(); }

    public void exit(View view) {
        finishAffinity();
        Toast.makeText(this, R.string.general_toast_text, Toast.LENGTH_SHORT).show();
    }

    public void getNotificationPermission() {
        Util.showDialogForListenerSettings(this);
    }

    /**
     * Stored settings are cleared and the service stopped before the setup flow starts.
     */
    public void resetBtSettings(View view) {
        Settings.reset();
        App.stopService();
        goToSetup();
    }

    public void goToSetup() {
        // Started from the application instance rather than this activity, so
        // FLAG_ACTIVITY_NEW_TASK is required; CLEAR_TOP drops activities above an existing
        // IntroActivity.
        App.getInstance().startActivity(new Intent(this, IntroActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        finish();
    }

    /**
     * Both spinners list every Action in declaration order, so a position equals an ordinal: a
     * stored action with ordinal 2 selects position 2.
     */
    private void setTapSpinner(boolean isDoubleTapSpinner) {
        Spinner spinner = findViewById(
                isDoubleTapSpinner ? R.id.spinner_double_tap : R.id.spinner_quad_tap);
        ArrayAdapter<Action> adapter = new ArrayAdapter<>(
                this,
                R.layout.spinner_item,
                Action.values());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(Settings.getUserAction(isDoubleTapSpinner).ordinal());

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Saves the choice, tells App's action listener when one is set, and records it as
                // an analytics user property.
                Action selectedItem = (Action) parent.getItemAtPosition(position);
                Settings.setUserAction(selectedItem, isDoubleTapSpinner);
                OnActionChangedListener actionChangedListener = App.getOnActionChangedListener();
                if (actionChangedListener != null) {
                    actionChangedListener.onChanged(selectedItem, isDoubleTapSpinner);
                }
                // analytics is null only when onCreate redirected to setup.
                if (analytics != null) {
                    analytics.setUserProperty(
                            isDoubleTapSpinner ? "double_action" : "quad_action",
                            selectedItem.toString()
                    );
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    private void setNotificationPermissionButtonInvisible(boolean isOn) {
        LinearLayout buttonNotification = findViewById(R.id.warning_notifications);
        buttonNotification.setVisibility(isOn ? View.GONE : View.VISIBLE);
        buttonNotification.refreshDrawableState();
        buttonNotification.setOnClickListener((View view) -> getNotificationPermission());
    }

    private void setConnectionState(boolean isConnected) {
        // View changes are posted through runOnUiThread so the callback can arrive on any thread.
        runOnUiThread(() -> {
            TextView connectionTextView = findViewById(R.id.generalSubTitle);
            connectionTextView.setText(
                    getString(isConnected ? R.string.general_connected : R.string.general_disconnected));
            connectionTextView.setTextColor(getResources().getColor(
                    isConnected ? R.color.textGreenColor : R.color.textRedColor
            ));

            // Charge layouts exist only when a scanner is available
            if (Settings.needShowBatteryCharge() && leftAirpodLayout != null) {
                // A connection starts listening for device updates and shows spinners until the
                // first reading; a disconnection hides values and shows the off icon.
                if (isConnected) {
                    subscribeOnAirpodsBatteryCharge();
                    leftAirpodLayout.showPreloader();
                    rightAirpodLayout.showPreloader();
                    caseLayout.showPreloader();
                } else {
                    leftAirpodLayout.reset();
                    rightAirpodLayout.reset();
                    caseLayout.reset();
                }
            }
        });
    }

    /**
     * Logs the three charges, then passes each to its row; device updates are only subscribed
     * after the layout null check in setConnectionState, so the rows exist here.
     */
    private void setBatteryCharge(DeviceInfo deviceInfo) {
        Logger.log("Левый: " + deviceInfo.getChargeOfLeft() +
                ", правый: " + deviceInfo.getChargeOfRight() +
                ", футляр: " + deviceInfo.getChargeOfCase());
        leftAirpodLayout.update(deviceInfo.getChargeOfLeft());
        rightAirpodLayout.update(deviceInfo.getChargeOfRight());
        caseLayout.update(deviceInfo.getChargeOfCase());
    }

    private void openPolicyPage() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/privacy-policy.pdf"))
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Registers first, then asks App for the current state so the subtitle is filled without
     * waiting for a change.
     */
    private void subscribeOnAirpodsConnection() {
        if (CRListener == null) {
            CRListener = (isConnected) -> setConnectionState(isConnected);
        }
        App.addRequestListener(this.getClass(), CRListener);

        App.requestAirpodsConnected();
    }

    /**
     * Runs on every connected report; the same listener instance is passed each time under this
     * class key.
     */
    private void subscribeOnAirpodsBatteryCharge() {
        if (DUListener == null) {
            DUListener = (deviceInfo) -> setBatteryCharge(deviceInfo);
        }
        App.addDeviceUpdatesListener(this.getClass(), DUListener);
    }

    /**
     * The setting is saved first, then scanning starts or stops; activate shows the preloader only
     * when tryStartScan reports success.
     */
    private void setShowBatteryChargeState(boolean isShowed) {
        Settings.setShowBatteryChargeState(isShowed);
        if (isShowed) {
            boolean scanStarted = App.tryStartScan();
            if (leftAirpodLayout != null) {
                leftAirpodLayout.activate(scanStarted);
                rightAirpodLayout.activate(scanStarted);
                caseLayout.activate(scanStarted);
            }
        } else {
            App.stopScan();
            if (leftAirpodLayout != null) {
                leftAirpodLayout.deactivate();
                rightAirpodLayout.deactivate();
                caseLayout.deactivate();
            }
        }
    }
}
