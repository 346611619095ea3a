// The app's start on the Robolectric host (not a test): launches the launcher SplashActivity,
// prints where it lands, presses 同意 like the user, waits out the ~3 s splash and prints the screen
// it then opens. Run: mvn test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
package cn.sollelor.fenbeiyi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import cn.sollelor.fenbeiyi.ui.splash.SplashActivity;

import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        // setup runs create, start and resume, so any dialog SplashActivity opens during them is
        // already showing.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // When no dialog was opened, or it is not showing, only the splash label is printed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("隐私政策弹窗: "
                    + ((TextView) dialog.findViewById(R.id.dialog_privacy_content)).getText());
            dialog.findViewById(R.id.dialog_privacy_agree).performClick();
            System.out.println("按下: 同意");
        } else {
            System.out.println("开屏页 (无弹窗)");
        }
        long t0 = System.currentTimeMillis();
        // Wall time and the paused main looper advance together in 50 ms steps, so delayed posts
        // run. The wait gives up after 6 s of real time.
        while (shadowOf(splash).peekNextStartedActivity() == null && System.currentTimeMillis() - t0 < 6000) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // Unlike peek, this call removes the intent from the shadow's queue.
        Intent intent = shadowOf(splash).getNextStartedActivity();
        if (intent == null) throw new AssertionError("splash opened nothing");
        // The screen is built from the intent's class name, so this works for whatever activity
        // the splash opens.
        Activity screen = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        String tab = "?";
        // tab stays "?" when the screen has none of these tabs or none is selected. When several
        // are selected, the last one wins.
        for (int id : new int[]{R.id.main_tab_detect, R.id.main_tab_record, R.id.main_tab_setting}) {
            TextView v = screen.findViewById(id);
            if (v != null && v.isSelected()) tab = v.getText().toString();
        }
        System.out.println(screen.getClass().getSimpleName() + ", tab: " + tab);
    }
}
