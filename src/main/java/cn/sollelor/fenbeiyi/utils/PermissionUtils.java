/*
 * Returns false at the first permission not granted, and true only when each given permission is
 * granted. With no permissions passed, the loop never runs and the result is true.
 */
package cn.sollelor.fenbeiyi.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

/**
 * Checks runtime permissions.
 */
public class PermissionUtils {
    //全部权限都已授予时返回true
    public static boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }
}
