/*
 * Helpers that open system settings screens, check whether the app's NotificationListener has
 * notification access, test whether a device-specific autostart screen can be opened, and turn
 * bytes into unsigned ints and hex text. All settings and package lookups go through the
 * App.getInstance() context. Every intent started here carries FLAG_ACTIVITY_NEW_TASK, so the
 * start does not rely on an activity's task. showDialogForListenerSettings uses the caller's
 * context only for the dialog and hands off to goToListenerSettings when the button is tapped.
 */
package ru.norrimex.podscontrol.core.util;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.util.List;

import ru.norrimex.podscontrol.App;
import ru.norrimex.podscontrol.core.listener.NotificationListener;

public class Util {

    /**
     * The given context must be able to show a dialog. The only button leads to
     * goToListenerSettings, so dismissing the dialog opens nothing.
     */
    public static void showDialogForListenerSettings(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Необходимо разрешение");
        builder.setMessage("Чтобы получать уведомления от наушников о двойных тапах, для приложения необходимо разрешить доступ к уведомлениям. Перейдите, пожалуйста, в настройки и включите доступ к уведомлениям для приложения.");
        builder.setPositiveButton("Настройки", (dialogInterface, i) -> goToListenerSettings());
        builder.show();
    }

    /**
     * Tries the notification-access screen first and falls back to the general settings screen
     * when no activity handles that action.
     */
    public static void goToListenerSettings() {
        try {
            App.getInstance().startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            // Without that screen the user looks for notification access in the main settings.
            App.getInstance().startActivity(new Intent(Settings.ACTION_SETTINGS).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

     /**
      * The "package" scheme URI built from the app's own package name selects which app's details
      * page opens.
      */
     public static void goToAppSettings() {
         final Uri uri = Uri.fromParts("package", App.getInstance().getPackageName(), null);
         Intent intent = new Intent().setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setData(uri);
         App.getInstance().startActivity(intent);
     }

    /**
     * Returns the byte's unsigned value, 0..255; for example (byte)0xF0 is -16, and -16 + 256 =
     * 240, while non-negative bytes come back unchanged.
     */
    public static int toInt(byte b) {
        int x = b;
        if (x < 0) x += 256;
        return x;
    }

    /**
     * Emits two uppercase hex digits per byte, high nibble first; for example -16 becomes 240, 240
     * >> 4 = 15 gives 'F' and 240 & 15 = 0 gives '0', so the result is "F0". An empty array gives
     * "".
     */
    public static String toHex(byte[] data) {
        char[] hexChars = "0123456789ABCDEF".toCharArray();
        String buf = "";
        for (byte b : data) {
            int x = toInt(b);
            buf += hexChars[x >> 4];
            buf += hexChars[x & 15];
        }
        return buf;
    }

    /**
     * For five manufacturer names, compared case-insensitively, the intent targets that vendor's
     * autostart-management activity. The result is true only when the package manager finds a
     * matching activity, and any exception is printed and gives false.
     */
    public static boolean manualAutostartExists() {

        try {
            Intent intent = new Intent();
            String manufacturer = Build.MANUFACTURER;
            if ("xiaomi".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
            } else if ("oppo".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"));
            } else if ("vivo".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"));
            } else if ("Letv".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"));
            } else if ("Honor".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"));
            }
            // MATCH_DEFAULT_ONLY keeps only activities that accept the default category, which are
            // the ones an ordinary startActivity with this intent could launch.
            List<ResolveInfo> list = App.getInstance().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (list.size() > 0) { //Получить список активити из метода, что выше. Если есть, то вернуть true
                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false; //Если нет, то вернуть false
    }

    public static boolean notificationsEnabled() {
        // From API 27 (O_MR1) on, the manager answers directly for this app's listener component.
        // If the service is null, the code falls through to reading the secure setting, which is
        // also the only path on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            NotificationManager notificationManager = (NotificationManager) App.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                ComponentName componentName = new ComponentName(App.getInstance(), NotificationListener.class);
                Logger.log("Проверка включенных нотификаций с помощью менеджера");
                return notificationManager.isNotificationListenerAccessGranted(componentName);
            } else {
                Logger.log("Нотификатион менеджера нет!!!");
            }
        }
        // The setting holds flattened component names joined by ':'. A null value means nothing
        // could be read, and it counts as no access.
        final String flat = Settings.Secure.getString(App.getInstance().getContentResolver(), "enabled_notification_listeners");
        if (flat == null) {
            Logger.log("ПРОБЛЕМА ПРОБЛЕМА!!!");
            return false;
        }
        // Each part must equal the listener's flattened name in full; for example "a/.X:b/.Y"
        // splits into "a/.X" and "b/.Y", and each one is compared whole.
        final String[] names = flat.split(":");
        final String componentName = new ComponentName(App.getInstance(), NotificationListener.class).flattenToString();
        for (String name : names) {
            if (componentName.equals(name))
                return true;
        }
        return false;
    }
}
