/*
 * Drives the onboarding activity through Robolectric to check two things: how many slides it
 * builds from what is already granted (runtime permissions, notification-listener access, a
 * maker's autostart screen), and what each slide's button does. Each test first sets that state
 * with the HostTest helpers and then calls start(), because the slides are picked when the
 * activity is set up. Clicks and permission answers are followed by idle() wherever the pager
 * position or a started intent depends on work queued on the main looper. Answers to permission
 * requests are passed to onRequestPermissionsResult by hand, as the system would deliver them.
 */
package ru.norrimex.podscontrol.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import pub.devrel.easypermissions.AppSettingsDialogHolderActivity;
import ru.norrimex.podscontrol.HostTest;
import ru.norrimex.podscontrol.R;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class IntroActivityTest extends HostTest {
    /**
     * The three permissions the intro deals with; granting all of them through the shadow app
     * removes the permission slide.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * Two denials, one for each of the two permissions that the runtime request is shown below to
     * ask for.
     */
    private static final int[] DENIED = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};

    /**
     * Kept in a field so a test can pause and resume the very activity that start() built.
     */
    private ActivityController<IntroActivity> controller;

    /**
     * setup() runs create, start, postCreate, resume and visible; idle() then drains posted pager
     * work before the test counts or moves slides.
     */
    private IntroActivity start() {
        controller = Robolectric.buildActivity(IntroActivity.class).setup();
        idle();
        return controller.get();
    }

    /**
     * The pager comes from the AppIntro library's layout, so its id is taken from that library's R
     * class, not the app's.
     */
    private static ViewPager pager(IntroActivity activity) {
        return activity.findViewById(com.github.paolorotolo.appintro.R.id.view_pager);
    }

    @Test
    public void addsOnlyTheSlidesStillNeeded() {
        // With nothing granted and an autostart screen present the intro has five slides; after
        // every permission and listener access is granted only one is left.
        autostartScreen();
        assertEquals(5, pager(start()).getAdapter().getCount());

        shadowOf(app).grantPermissions(PERMISSIONS);
        grantNotificationAccess();
        assertEquals(1, pager(start()).getAdapter().getCount());
    }

    @Test
    public void welcomeButtonMovesToTheNextSlide() {
        IntroActivity activity = start();

        // The welcome slide's continue button pages forward from 0 to 1.
        activity.findViewById(R.id.button_continue).performClick();
        assertEquals(1, pager(activity).getCurrentItem());
    }

    @Test
    public void deniedPermissionsGoBackASlideWithAToastAndOfferAppSettings() {
        IntroActivity activity = start();
        activity.findViewById(R.id.button_continue).performClick();
        idle();

        activity.findViewById(R.id.permission_bluetooth_button).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Only two of the three permissions reach the runtime request; BLUETOOTH is not among
        // them.
        assertArrayEquals(new String[] {Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_FINE_LOCATION},
                request.requestedPermissions);

        // AppIntro moves on after any answer to request 1; a denial moves back to this slide.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, DENIED);
        assertEquals(app.getString(R.string.welcome_notifications_not_allowed), ShadowToast.getTextOfLatestToast());
        assertEquals(1, pager(activity).getCurrentItem());
        // Never asked again: permanently denied, so the app-settings dialog opens.
        assertEquals(AppSettingsDialogHolderActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void permissionsDeniedOnceOfferNoAppSettings() {
        // When a rationale is to be shown, a denial counts as a first refusal, so no app-settings
        // screen is started. The previous test leaves the rationale false and does get one.
        for (String permission : PERMISSIONS)
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        IntroActivity activity = start();

        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_FINE_LOCATION}, DENIED);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void notificationSlideOpensListenerSettingsAndMovesOnOnceGranted() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        IntroActivity activity = start();
        activity.findViewById(R.id.button_continue).performClick();
        idle();

        activity.findViewById(R.id.permission_notification_button).performClick();
        assertEquals(android.provider.Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, nextStartedActivity().getAction());

        grantNotificationAccess();
        // Pausing and resuming stands in for coming back from the listener settings; on resume the
        // granted access moves the pager from 1 to 2.
        controller.pause().resume();
        assertEquals(2, pager(activity).getCurrentItem());
    }

    @Test
    public void autostartSlideOpensAppSettingsAndMovesOn() {
        autostartScreen();
        shadowOf(app).grantPermissions(PERMISSIONS);
        IntroActivity activity = start();
        activity.findViewById(R.id.button_continue).performClick();
        idle();

        activity.findViewById(R.id.permission_autostart_button).performClick();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStartedActivity().getAction());
        // Unlike the notification slide, the autostart slide moves on straight after opening app
        // settings, without waiting for a resume.
        assertEquals(2, pager(activity).getCurrentItem());
    }

    @Test
    public void checkConnectionLeadsToTheDeviceChoiceOrToPairing() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        grantNotificationAccess();
        IntroActivity activity = start();

        activity.findViewById(R.id.check_connection_button_paired).performClick();
        assertEquals(DevicesActivity.class.getName(), nextStartedActivity().getComponent().getClassName());

        // With Bluetooth off, the same button first opens BluetoothActivity and passes the device
        // list's class name in the "class" extra.
        shadowOf(adapter).setEnabled(false);
        activity.findViewById(R.id.check_connection_button_paired).performClick();
        Intent enable = nextStartedActivity();
        assertEquals(BluetoothActivity.class.getName(), enable.getComponent().getClassName());
        assertEquals(DevicesActivity.class.getName(), enable.getStringExtra("class"));

        // Bluetooth settings open over the device list.
        activity.findViewById(R.id.check_connection_button_not_paired).performClick();
        assertEquals(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS, nextStartedActivity().getAction());
        // The two intents are queued in order, so the Bluetooth settings come off the queue before
        // the device list.
        assertEquals(DevicesActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backDoesNothing() {
        IntroActivity activity = start();

        activity.onBackPressed();
        // onBackPressed is handled without finishing, so the intro cannot be left this way.
        assertFalse(activity.isFinishing());
    }
}
