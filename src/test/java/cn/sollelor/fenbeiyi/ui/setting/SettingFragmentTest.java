/*
 * Robolectric tests for the settings tab inside MainActivity. open builds MainActivity, taps the
 * settings tab and returns the view of the fragment tagged "tab2". The click helpers tap a view
 * and idle the main looper so posted work runs, then return either the activity or the next intent
 * it started. assertPage checks that an intent opens BrowserActivity with the given title and url
 * extras.
 */
package cn.sollelor.fenbeiyi.ui.setting;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import cn.sollelor.fenbeiyi.MainActivity;
import cn.sollelor.fenbeiyi.R;
import cn.sollelor.fenbeiyi.database.SettingsDao;
import cn.sollelor.fenbeiyi.ui.BrowserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {
    /**
     * Both the feedback item and the comment dialog's feedback button must open this same address.
     */
    private static final String FEEDBACK = "http://www.vendor.example/b/feedback/?product=2&submit_bg=0095FF";
    private MainActivity activity;

    private View open() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The tab tap is idled first so the fragment transaction has run before the fragment is
        // looked up by its tag.
        return click(activity.findViewById(R.id.main_tab_setting)).getSupportFragmentManager().findFragmentByTag("tab2").getView();
    }

    private MainActivity click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call sees only the launch
     * caused by its own tap.
     */
    private Intent click(View root, int id) {
        return shadowOf(click(root.findViewById(id))).getNextStartedActivity();
    }

    private static void assertPage(Intent intent, String title, String url) {
        assertEquals(BrowserActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(title, intent.getStringExtra("title"));
        assertEquals(url, intent.getStringExtra("url"));
    }

    @Test
    public void switchesLoadAndPersistAndVersionShows() {
        SettingsDao dao = new SettingsDao(RuntimeEnvironment.getApplication());
        // Keep-screen is stored false while auto-open is left alone, so the switches must load as
        // unchecked and checked. One click on each must flip both stored values.
        dao.setScreenKeep(false);
        View root = open();
        Switch keep = root.findViewById(R.id.setting_item_screen_keep);
        Switch auto = root.findViewById(R.id.setting_item_auto_open_details);
        assertFalse(keep.isChecked());
        assertTrue(auto.isChecked());
        keep.performClick();
        auto.performClick();
        assertTrue(dao.getKeepScreen());
        assertFalse(dao.getAutoOpenDetails());
        assertEquals("Version 1.0\n分贝仪 版权所有", ((TextView) root.findViewById(R.id.copyright)).getText().toString());

        // A value changed elsewhere shows when the hidden tab comes back.
        dao.setAutoOpenDetails(true);
        // Leaving for the detect tab and coming back must reload the stored value, so auto shows
        // checked again after the click above turned it off.
        click(activity.findViewById(R.id.main_tab_detect));
        click(activity.findViewById(R.id.main_tab_setting));
        assertTrue(auto.isChecked());
    }

    @Test
    public void itemsOpenScreensPagesAndCommentDialog() {
        View root = open();
        assertEquals(SettingCalActivity.class.getName(), click(root, R.id.setting_item_cal).getComponent().getClassName());
        assertPage(click(root, R.id.setting_item_terms), "用户协议", "https://app.vendor.example/doc/k5fenbeiyi/terms.html");
        assertPage(click(root, R.id.setting_item_privacy), "隐私政策", "https://app.vendor.example/doc/k5fenbeiyi/privacy.html");
        assertPage(click(root, R.id.setting_item_feedback), "意见反馈", FEEDBACK);

        // The comment item opens a dialog rather than an activity, so the intent returned here is
        // ignored. Its praise button must open the store page for this package, and both buttons
        // must close the dialog.
        click(root, R.id.setting_item_comment);
        Dialog dialog = ShadowDialog.getLatestDialog();
        Intent store = click(dialog.getWindow().getDecorView(), R.id.dialog_comment_praise);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=cn.sollelor.fenbeiyi", store.getDataString());
        assertFalse(dialog.isShowing());

        click(root, R.id.setting_item_comment);
        dialog = ShadowDialog.getLatestDialog();
        assertPage(click(dialog.getWindow().getDecorView(), R.id.dialog_comment_feedback), "意见反馈", FEEDBACK);
        assertFalse(dialog.isShowing());
    }
}
