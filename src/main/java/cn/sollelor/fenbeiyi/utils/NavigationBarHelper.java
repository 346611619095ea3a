/*
 * Makes the navigation bar transparent and adds layout flags to the existing system UI flags. The
 * window's content is then laid out behind the bar while the bar stays visible. Flags set earlier,
 * such as the status bar helper's, are kept by the OR.
 */
package cn.sollelor.fenbeiyi.utils;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.Window;

/**
 * Lets the content draw under a transparent navigation bar.
 */
public class NavigationBarHelper {
    public static void transparentNavBar(Activity activity) {
        Window window = activity.getWindow();
        window.setNavigationBarColor(Color.TRANSPARENT);
        View decor = window.getDecorView();
        decor.setSystemUiVisibility(decor.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }
}
