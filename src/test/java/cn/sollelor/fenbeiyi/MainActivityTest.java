/*
 * Checks MainActivity after a full setup: exactly three fragments under the tags tab0 to tab2,
 * with the expected types. It then clicks record, setting and detect, and after each click checks
 * that only that tab's fragment is visible and only its tab is selected. It also checks that
 * switching adds no fragments. Last, the camera button must start CameraActivity.
 */
package cn.sollelor.fenbeiyi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import androidx.fragment.app.FragmentManager;

import cn.sollelor.fenbeiyi.ui.camera.CameraActivity;
import cn.sollelor.fenbeiyi.ui.detect.DetectFragment;
import cn.sollelor.fenbeiyi.ui.record.RecordFragment;
import cn.sollelor.fenbeiyi.ui.setting.SettingFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void tabsSwitchByShowHideAndCameraEntryOpensCamera() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FragmentManager fm = activity.getSupportFragmentManager();
        Class<?>[] types = {DetectFragment.class, RecordFragment.class, SettingFragment.class};
        int[] tabs = {R.id.main_tab_detect, R.id.main_tab_record, R.id.main_tab_setting};
        assertEquals(3, fm.getFragments().size());
        for (int i = 0; i < 3; i++) assertTrue(types[i].isInstance(fm.findFragmentByTag("tab" + i)));

        // The value -1 checks the state right after setup, before any click; Math.max maps it to
        // tab 0.
        for (int shown : new int[]{-1, 1, 2, 0}) {
            if (shown >= 0) activity.findViewById(tabs[shown]).performClick();
            // showTab commits asynchronously, so the main looper must idle before the hidden
            // states are read.
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < 3; i++) {
                boolean visible = i == Math.max(shown, 0);
                assertEquals("tab" + i, !visible, fm.findFragmentByTag("tab" + i).isHidden());
                assertEquals(visible, activity.findViewById(tabs[i]).isSelected());
            }
        }
        // The count is still three because switching tabs only shows and hides fragments.
        assertEquals(3, fm.getFragments().size());

        activity.findViewById(R.id.main_camera).performClick();
        assertEquals(CameraActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
