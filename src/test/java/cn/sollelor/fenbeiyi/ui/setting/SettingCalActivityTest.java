/*
 * Robolectric tests for the microphone calibration screen. A seek bar sets a dB offset, the live
 * reading shows the fake microphone level plus that offset, and leaving asks whether to save it.
 * setUp calls FakeMicrophone.install(1000) before each test. The tests grant or deny RECORD_AUDIO
 * through the shadow application. The leave helper presses OK or Cancel in the latest dialog and
 * expects the activity to finish either way.
 */
package cn.sollelor.fenbeiyi.ui.setting;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.sollelor.fenbeiyi.FakeMicrophone;
import cn.sollelor.fenbeiyi.R;
import cn.sollelor.fenbeiyi.database.SettingsDao;
import cn.sollelor.fenbeiyi.widget.popup.PermissionDesPopup;

import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingCalActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final String[] perms = {Manifest.permission.RECORD_AUDIO};

    @Before
    public void setUp() {
        FakeMicrophone.install(1000);
    }

    private static String text(SettingCalActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void leave(SettingCalActivity a, boolean ok) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(ok ? R.id.dialog_ok : R.id.dialog_cancel).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void liveLevelWithTrialOffsetResetAndSaveOrDiscard() throws Exception {
        shadowOf(app).grantPermissions(perms);
        SettingsDao settings = new SettingsDao(app);
        settings.setCalValue(-4);
        ActivityController<SettingCalActivity> c = Robolectric.buildActivity(SettingCalActivity.class).setup();
        SettingCalActivity a = c.get();
        SeekBar seek = a.findViewById(R.id.cal_seek);
        // Progress is the offset shifted by 30. A stored -4 dB shows as progress 26, progress 40
        // shows +10, 30 shows +0 and 35 means +5.
        assertEquals(26, seek.getProgress());
        assertEquals("-4dB", text(a, R.id.cal_val));
        seek.setProgress(40);
        assertEquals("+10dB", text(a, R.id.cal_val));
        // The real-time sleep gives the off-main-thread measuring time to produce readings, and
        // the 500 ms looper advance runs the UI update. The expected 67 is the fake input's 57 dB
        // plus the unsaved +10 trial offset, with ±2 allowed.
        Thread.sleep(700);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        int db = Integer.parseInt(text(a, R.id.current_db));
        assertTrue("" + db, db >= 65 && db <= 69);

        // Reset must put the bar back to the zero offset, progress 30.
        a.onClickReset(null);
        assertEquals(30, seek.getProgress());
        assertEquals("+0dB", text(a, R.id.cal_val));
        seek.setProgress(35);
        // Back opens the save dialog, and OK must store 5, the offset of progress 35.
        a.onClickBack(null);
        leave(a, true);
        assertEquals(5, settings.getCalValue());
        c.pause();

        // A new instance starts from the stored 5. Progress 50 (+20) followed by the BACK key,
        // which must be consumed, and Cancel must leave the stored value at 5.
        c = Robolectric.buildActivity(SettingCalActivity.class).setup();
        ((SeekBar) c.get().findViewById(R.id.cal_seek)).setProgress(50);
        assertTrue(c.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        leave(c.get(), false);
        assertEquals(5, settings.getCalValue());
        c.pause();
    }

    @Test
    public void grantedFromPromptFirstReadingHasStoredOffset() throws Exception {
        // Without permission nothing is measured yet, but the stored +4 already shows on the
        // label.
        new SettingsDao(app).setCalValue(4);
        SettingCalActivity a = Robolectric.buildActivity(SettingCalActivity.class).setup().get();
        assertEquals("+4dB", text(a, R.id.cal_val));
        shadowOf(app).grantPermissions(perms);
        // Once the grant result arrives, the first reading must already include the stored offset:
        // 57 + 4 = 61, checked within ±2.
        a.onRequestPermissionsResult(10001, perms, new int[]{PackageManager.PERMISSION_GRANTED});
        Thread.sleep(700);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        int db = Integer.parseInt(text(a, R.id.current_db));
        assertTrue("" + db, db >= 59 && db <= 63);
    }

    @Test
    public void levelUpdatesAgainAfterLeavingAndReturning() throws Exception {
        shadowOf(app).grantPermissions(perms);
        ActivityController<SettingCalActivity> c = Robolectric.buildActivity(SettingCalActivity.class).setup();
        // Pausing, swapping in a louder fake input and resuming checks that the shown level
        // follows the new input after resume. With no offset set, 67 ±2 is expected.
        c.pause();
        // 3000 reads 67 dB where 1000 read 57.
        FakeMicrophone.install(3000);
        c.resume();
        Thread.sleep(700);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        int db = Integer.parseInt(text(c.get(), R.id.current_db));
        assertTrue("" + db, db >= 65 && db <= 69);
        c.pause();
    }

    @Test
    public void deniedMicrophoneClosesScreen() {
        SettingCalActivity a = Robolectric.buildActivity(SettingCalActivity.class).setup().get();
        // Before the system prompt the screen shows a PermissionDesPopup and requests RECORD_AUDIO
        // only. A denial must hide that popup and finish the screen.
        assertTrue(shadowOf(app).getLatestPopupWindow() instanceof PermissionDesPopup);
        assertArrayEquals(perms, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        shadowOf(app).denyPermissions(perms);
        a.onRequestPermissionsResult(10001, perms, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(shadowOf(app).getLatestPopupWindow().isShowing());
        assertTrue(a.isFinishing());
    }
}
