/*
 * Converts between pixels and dp using the display density, and reads the app's version name from
 * the package manager.
 */
package cn.sollelor.fenbeiyi.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Unit conversions and app information.
 */
public class Utils {
    //像素转dp
    public static float px2dp(Context context, int px) {
        // The result is not rounded: at density 2.75, 100 px gives about 36.36 dp.
        return px / context.getResources().getDisplayMetrics().density;
    }

    //dp转像素
    public static int dp2px(Context context, int dp) {
        // Adding 0.5 before the cast rounds to nearest for positive values. For example, 10 dp at
        // density 2.75 is 27.5 px, which gives 28.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    //版本名称，未知时返回null
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
