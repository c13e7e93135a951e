package com.valneLix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/**
 * The system's "display over other apps" permission for this app: reads it, and opens the screen
 * where the user grants it.
 */
public final class OverlayPermissionUtil {

    public static boolean canDrawOverlays(Context context) {
        // Below Android 6 the permission is granted at install time.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        return Settings.canDrawOverlays(context);
    }

    public static void openOverlaySettings(Activity activity) {
        // The "package:" data opens this app's own entry, not the list of all apps.
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName()));
        // Started from an Activity, so FLAG_ACTIVITY_NEW_TASK is not needed, as it would be from
        // another context.
        activity.startActivity(intent);
    }
}
