/*
 * Builds the main screen from activity_main, where three tab fragments share one container and
 * clicking a tab's TextView makes its fragment the only visible one and the only selected tab.
 * onCreate first reuses any fragment the FragmentManager already holds under the tags tab0, tab1
 * and tab2, and adds the others in one transaction. Only after that does it call showTab(0). A
 * separate button starts CameraActivity.
 */
package cn.sollelor.fenbeiyi;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cn.sollelor.fenbeiyi.ui.camera.CameraActivity;
import cn.sollelor.fenbeiyi.ui.detect.DetectFragment;
import cn.sollelor.fenbeiyi.ui.record.RecordFragment;
import cn.sollelor.fenbeiyi.ui.setting.SettingFragment;

/**
 * Main screen: the detect, record and setting tabs, each added once and switched by show/hide, and
 * the entry to the watermark camera.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * The array index is both the tab index and the number in the fragment's tag. After a restore,
     * an entry is replaced by the restored instance, so the fresh one created here goes unused.
     */
    private final Fragment[] mFragments = {new DetectFragment(), new RecordFragment(), new SettingFragment()};
    private TextView[] mTabs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mTabs = new TextView[]{findViewById(R.id.main_tab_detect), findViewById(R.id.main_tab_record), findViewById(R.id.main_tab_setting)};
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        for (int i = 0; i < mFragments.length; i++) {
            // After a restart the fragments are restored by the system, so they are not added again.
            Fragment restored = fragmentManager.findFragmentByTag("tab" + i);
            if (restored == null) {
                transaction.add(R.id.main_fragment_container, mFragments[i], "tab" + i);
            } else {
                // Swapping in the restored instance makes showTab act on the fragments that are
                // actually attached, not on fresh unattached ones.
                mFragments[i] = restored;
            }
            // The lambda can capture only an effectively final variable, not the loop counter, so
            // the index is copied first.
            int index = i;
            mTabs[i].setOnClickListener(view -> showTab(index));
        }
        // commitNow applies the adds immediately, so every fragment is in the manager before
        // showTab(0) queues its own show/hide transaction.
        transaction.commitNow();
        findViewById(R.id.main_camera).setOnClickListener(view -> startActivity(new Intent(this, CameraActivity.class)));
        // This runs on every create, restores included, so the screen always opens on tab 0
        // whatever was showing before.
        showTab(0);
    }

    /**
     * Shows the fragment at index and hides all others in one transaction, and marks only that tab
     * selected. Because commit is asynchronous, the tab states change at once while the fragments
     * change on a later main-loop pass.
     */
    private void showTab(int index) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < mFragments.length; i++) {
            if (i == index) transaction.show(mFragments[i]);
            else transaction.hide(mFragments[i]);
            mTabs[i].setSelected(i == index);
        }
        transaction.commit();
    }
}
