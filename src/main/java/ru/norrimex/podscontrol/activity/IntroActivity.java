/*
 * Runs the first-launch setup wizard on top of AppIntro. onCreate adds only the slides that are
 * still needed: welcome, Bluetooth and location permissions, autostart, and notifications. The
 * connection-check slide always comes last. Swiping, skipping, the progress button and Back are
 * all disabled, so each slide moves on only through its own button. onSlideChanged sets up that
 * button each time a slide is shown. EasyPermissions callbacks and onResume move the pager after
 * the user comes back from a permission dialog or the settings screen.
 */
package ru.norrimex.podscontrol.activity;

import android.Manifest;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.widget.Button;
import android.widget.Toast;

import com.github.paolorotolo.appintro.AppIntro;

import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

import ru.norrimex.podscontrol.R;
import ru.norrimex.podscontrol.activity.support.Slide;
import ru.norrimex.podscontrol.core.BtAdapter;
import ru.norrimex.podscontrol.core.util.Util;

public class IntroActivity extends AppIntro implements EasyPermissions.PermissionCallbacks {
    private final int REQUEST_PERMISSIONS = 1;
    private Slide currentSlide;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.RGBA_8888);
        // Tracks whether the welcome slide was added; the autostart slide is shown only in that
        // case.
        boolean firstSlide = false;
        // This check includes BLUETOOTH, while the slide button requests only BLUETOOTH_ADMIN and
        // ACCESS_FINE_LOCATION.
        final String[] permissions = new String[] {Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_FINE_LOCATION};
        if (!EasyPermissions.hasPermissions(this, permissions) || !Util.notificationsEnabled()) {
            firstSlide = true;
            addSlide(Slide.newInstance(R.layout.activity_welcome));
        }
        if (!EasyPermissions.hasPermissions(this, permissions))
            addSlide(Slide.newInstance(R.layout.activity_permission_bluetooth));
        if (Util.manualAutostartExists() && firstSlide)
            addSlide(Slide.newInstance(R.layout.activity_permission_autostart));
        if (!Util.notificationsEnabled())
            addSlide(Slide.newInstance(R.layout.activity_permission_notifications));
        addSlide(Slide.newInstance(R.layout.activity_check_connection));

        // A size of 1 means only the connection-check slide was added, so there are no page
        // indicators to color.
        if (getSlides().size() != 1)
            setIndicatorColor(getResources().getColor(R.color.colorAccent), getResources().getColor(R.color.colorPrimary));
        showSkipButton(false);
        setProgressButtonEnabled(false);
        setSwipeLock(true);
        setBarColor(getResources().getColor(R.color.activityBackground));
        setSeparatorColor(getResources().getColor(R.color.activityBackground));
        setColorDoneText(getResources().getColor(R.color.colorAccent));
        setColorSkipButton(getResources().getColor(R.color.colorAccent));
        setNextArrowColor(getResources().getColor(R.color.colorAccent));
        showStatusBar(false);
        // Stays null until onSlideChanged reports the first shown slide.
        currentSlide = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Handles the return from the notification listener settings screen: if access is now
        // granted and the notifications slide is showing, the pager moves to the next slide.
        if (Util.notificationsEnabled() && currentSlide != null && currentSlide.layoutEquals(R.layout.activity_permission_notifications))
            getPager().setCurrentItem(getPager().getCurrentItem() + 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Passes the result on so EasyPermissions calls onPermissionsGranted or
        // onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);

        if (requestCode == AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE)
            getPager().setCurrentItem(getPager().getCurrentItem() + 1);
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Shows a toast and moves back one slide, so the user must go forward again to retry.
        Toast.makeText(this, R.string.welcome_notifications_not_allowed, Toast.LENGTH_SHORT).show();
        getPager().setCurrentItem(getPager().getCurrentItem() - 1);

        // For a permanent denial the user is sent to the app settings screen. Returning from it
        // arrives with the app settings screen's request code, which advances the pager above.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this)
                    .setTitle(R.string.permissions_bluetooth_rationale_title)
                    .setRationale(R.string.permissions_bluetooth_rationale)
                    .setPositiveButton(R.string.permissions_bluetooth_rationale_ok)
                    .setNegativeButton(R.string.permissions_bluetooth_rationale_cancel)
                    .build()
                    .show();
        }
    }

    /**
     * Does nothing. The user stays on the Bluetooth slide, and the next tap on its button finds
     * the permissions granted and moves on.
     */
    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
    }

    @Override
    public void onBackPressed() {
        //Do nothing
    }

    @Override
    public void onSlideChanged(@Nullable Fragment oldFragment, @Nullable Fragment newFragment) {
        // A null fragment is ignored, and currentSlide keeps its old value.
        if (newFragment == null)
            return;
        // Every slide is created through Slide.newInstance, so this cast holds for all slides
        // added in onCreate.
        Slide slide = (Slide) newFragment;
        if (slide.layoutEquals(R.layout.activity_welcome)) {

            // The listeners are looked up and set again each time a slide is shown, replacing the
            // earlier listener on the same button.
            Button button = findViewById(R.id.button_continue);
            button.setOnClickListener((view) ->
                                          getPager().setCurrentItem(getPager().getCurrentItem() + 1)
            );

        } else if (slide.layoutEquals(R.layout.activity_permission_bluetooth)) {

            Button button = findViewById(R.id.permission_bluetooth_button);
            button.setOnClickListener((view) -> {
                final String[] permissions = new String[] {Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_FINE_LOCATION};
                if (EasyPermissions.hasPermissions(this, permissions))
                    getPager().setCurrentItem(getPager().getCurrentItem() + 1);
                else
                    EasyPermissions.requestPermissions(
                            new PermissionRequest.Builder(this, REQUEST_PERMISSIONS, permissions)
                                    .setRationale(R.string.permissions_bluetooth_rationale)
                                    .setPositiveButtonText(R.string.permissions_bluetooth_rationale_ok)
                                    .setNegativeButtonText(R.string.permissions_bluetooth_rationale_cancel)
                                    .build());
            });

        } else if (slide.layoutEquals(R.layout.activity_permission_notifications)) {

            Button button = findViewById(R.id.permission_notification_button);
            button.setOnClickListener((view) -> {
                // Moves on if access is already granted; otherwise it opens the listener settings
                // screen, and onResume moves on after the user returns.
                if (Util.notificationsEnabled())
                    getPager().setCurrentItem(getPager().getCurrentItem() + 1);
                else
                    Util.goToListenerSettings();
            });

        } else if (slide.layoutEquals(R.layout.activity_permission_autostart)) {

            Button button = findViewById(R.id.permission_autostart_button);
            button.setOnClickListener((view) -> {
                // Opens the app settings and moves on right away, without checking anything, since
                // there is no state here to test.
                Util.goToAppSettings();
                getPager().setCurrentItem(getPager().getCurrentItem() + 1);
            });

        } else if (slide.layoutEquals(R.layout.activity_check_connection)) {

            Button buttonPaired = findViewById(R.id.check_connection_button_paired);
            buttonPaired.setOnClickListener((view) -> goToDevicesChoosing());

            Button buttonNotPaired = findViewById(R.id.check_connection_button_not_paired);
            buttonNotPaired.setOnClickListener((view) -> goToSettings());

        }
        currentSlide = slide;
    }

    /**
     * With Bluetooth off, this goes through BluetoothActivity, passing DevicesActivity's class
     * name, so the device list opens once Bluetooth is enabled.
     */
    void goToDevicesChoosing() {
        if (BtAdapter.isBluetoothEnabled())
            startActivity(new Intent(this, DevicesActivity.class));
        else
            startActivity(new Intent(this, BluetoothActivity.class)
                    .putExtra("class", DevicesActivity.class.getName()));

    }

    void goToSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
        // Starts both screens as one stack: the Bluetooth settings screen is on top, so leaving it
        // lands the user on the device list.
        startActivities(new Intent[] {new Intent(this, DevicesActivity.class), intent});
    }
}
