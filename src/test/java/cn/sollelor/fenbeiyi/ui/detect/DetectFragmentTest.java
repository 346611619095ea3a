/*
 * Tests the measuring tab of the main screen, the fragment tagged "tab0", with a fake microphone
 * installed before each test. One test follows a measurement from the start button through
 * readings with a calibration offset, the meter's drawn text and the foreground notification
 * service. It ends with the stop that stores a record with a WAV file and opens its details. The
 * others cover the prompt when the microphone permission is missing and closing the screen while
 * measuring.
 */
package cn.sollelor.fenbeiyi.ui.detect;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.os.Looper;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cn.sollelor.fenbeiyi.FakeMicrophone;
import cn.sollelor.fenbeiyi.MainActivity;
import cn.sollelor.fenbeiyi.R;
import cn.sollelor.fenbeiyi.data.RecordInfo;
import cn.sollelor.fenbeiyi.database.RecordDao;
import cn.sollelor.fenbeiyi.database.SettingsDao;
import cn.sollelor.fenbeiyi.service.DetectNotificationService;
import cn.sollelor.fenbeiyi.ui.RecordDetailsActivity;
import cn.sollelor.fenbeiyi.view.MeterView;
import cn.sollelor.fenbeiyi.widget.popup.PermissionDesPopup;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DetectFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        FakeMicrophone.install(1000);
    }

    /**
     * Reads a TextView in the fragment's view as an int, and throws if it holds anything but a
     * whole number.
     */
    private static int num(Fragment f, int id) {
        return Integer.parseInt(((TextView) f.requireView().findViewById(id)).getText().toString());
    }

    @Test
    public void startWithoutMicPermissionExplainsAndAsks() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag("tab0");
        TextView control = f.requireView().findViewById(R.id.detect_control);
        // Without RECORD_AUDIO, pressing start shows the explanation popup and requests the
        // permission instead of measuring.
        control.performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup instanceof PermissionDesPopup && popup.isShowing());
        String[] perms = {Manifest.permission.RECORD_AUDIO};
        assertArrayEquals(perms, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // A denial closes the popup and leaves the button showing start.
        f.onRequestPermissionsResult(10001, perms, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(popup.isShowing());
        assertEquals(app.getString(R.string.detect_start), control.getText().toString());
    }

    @Test
    public void measuresWithOffsetAndSavesRecordOnStop() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // An offset of 5 shifts every reading; the checks below accept 60 to 64.
        new SettingsDao(app).setCalValue(5);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag("tab0");
        TextView control = f.requireView().findViewById(R.id.detect_control);
        MeterView meter = f.requireView().findViewById(R.id.detect_meter);
        control.performClick();
        assertEquals(app.getString(R.string.detect_stop), control.getText().toString());
        assertTrue(meter.getKeepScreenOn());
        // Sampling runs on a real thread, so the sleep lets it collect readings before the looper
        // idles and runs the posted UI updates.
        Thread.sleep(1200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        for (int id : new int[]{R.id.detect_this_time_min, R.id.detect_this_time_avg, R.id.detect_this_time_max}) {
            int v = num(f, id);
            assertTrue("" + v, v >= 60 && v <= 64);
        }
        Canvas canvas = new Canvas();
        meter.draw(canvas);
        // The first text the meter draws is the current reading followed by dB.
        assertTrue(shadowOf(canvas).getDrawnTextEvent(0).text.matches("6[0-4]dB"));

        // Starting a measurement also starts the notification service, which is built here from
        // that same intent.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(DetectNotificationService.class.getName(), service.getComponent().getClassName());
        DetectNotificationService s = Robolectric.buildService(DetectNotificationService.class, service).create().startCommand(0, 1).get();
        Notification n = shadowOf(s).getLastForegroundNotification();
        // The notification's small icon must resolve to a drawable in the app.
        assertNotNull(app.getDrawable(n.getSmallIcon().getResId()));
        // Restarted by the system after a kill, with no intent; the tap returns to the open screen.
        s.onStartCommand(null, 0, 2);
        Intent open = shadowOf(shadowOf(s).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // Exactly these three flags are set, and no others.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, open.getFlags());

        control.performClick();
        assertEquals(app.getString(R.string.detect_start), control.getText().toString());
        assertFalse(meter.getKeepScreenOn());
        // Stopping stores exactly one record, stops the service and opens that record's details.
        assertEquals(1, new RecordDao(app).getRecordAll().size());
        assertEquals(DetectNotificationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(RecordDetailsActivity.class.getName(), details.getComponent().getClassName());
        RecordInfo r = new RecordDao(app).getRecord(details.getIntExtra("id", -1));
        // The stored figures stay within the live range, and the frame list has at least two
        // entries.
        assertTrue(r.dB_min >= 60 && r.dB_max <= 64 && r.db_frame.length >= 2);
        File wav = new File(app.getFilesDir(), r.file_name);
        byte[] head = new byte[4];
        try (FileInputStream in = new FileInputStream(wav)) {
            // Only the first 4 bytes are read, and a WAV file begins with RIFF.
            in.read(head);
        }
        assertEquals("RIFF", new String(head));
        // The file must be longer than a 44-byte header plus 80000 data bytes.
        assertTrue(wav.length() > 44 + 80000);
    }

    @Test
    public void closingTheScreenStopsAndStoresTheMeasurement() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        c.get().getSupportFragmentManager().findFragmentByTag("tab0").requireView().findViewById(R.id.detect_control).performClick();
        // Destroying the screen without pressing stop must still save the record and stop the
        // service.
        c.pause().stop().destroy();
        assertEquals(1, new RecordDao(app).getRecordAll().size());
        assertEquals(DetectNotificationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
