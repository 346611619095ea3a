/*
 * Makes the status bar transparent and ORs layout flags into the current system UI flags. Content
 * is then laid out from the top of the screen, under the bar, with stable insets.
 */
package cn.sollelor.fenbeiyi.utils;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.Window;

/**
 * Lets the content draw under a transparent status bar.
 */
public class StatusBarHelper {
    public static void translucent(Activity activity) {
        Window window = activity.getWindow();
        window.setStatusBarColor(Color.TRANSPARENT);
        View decor = window.getDecorView();
        decor.setSystemUiVisibility(decor.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }
}
