/*
 * Tests the camera screen under Robolectric, installing a fake microphone before each test and,
 * for location, running a geocoder stub as a separate JVM process. start() grants the given
 * permissions, builds the screen through resume and drains the main looper. await() then polls a
 * TextView while advancing the looper clock, because readings and geocoder answers arrive from
 * other threads. The tests cover the order of permission prompts, dB readings with a calibration
 * offset, preview ratios and capture, and switching location on and off. close() tears down
 * whatever a test left running.
 */
package cn.sollelor.fenbeiyi.ui.camera;

import static android.Manifest.permission.*;
import static android.content.pm.PackageManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import cn.sollelor.fenbeiyi.FakeMicrophone;
import cn.sollelor.fenbeiyi.R;
import cn.sollelor.fenbeiyi.database.SettingsDao;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<CameraActivity> controller;
    private CameraActivity activity;
    private Process server;

    @Before
    public void microphone() {
        // Every test starts at this level; readingsRatiosAndCapture switches to 3000 partway
        // through.
        FakeMicrophone.install(1000);
    }

    @After
    public void close() {
        // A test that has already destroyed the screen sets controller to null, so it is not
        // destroyed twice.
        if (controller != null) controller.pause().stop().destroy();
        if (server != null) server.destroy();
    }

    private void start(String... perms) {
        // Called with no arguments, it grants nothing, so the screen has to ask.
        shadowOf(app).grantPermissions(perms);
        controller = Robolectric.buildActivity(CameraActivity.class).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void await(int id, String want) throws InterruptedException {
        // Allows up to 100 rounds of a 50 ms real sleep plus 500 ms of looper time; the final
        // assert then reports whatever text is last shown.
        for (int i = 0; i < 100 && !text(id).equals(want); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        assertEquals(want, text(id));
    }

    // Answers the prompt as the system does, which also ends the pending request.
    private void answer(String perm, int result) {
        // Granting first makes later permission checks agree with the result delivered next.
        if (result == PERMISSION_GRANTED) shadowOf(app).grantPermissions(perm);
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", 10001, Activity.RESULT_OK,
                new Intent().putExtra(EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{perm})
                        .putExtra(EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
    }

    @Test
    public void asksAudioThenCameraAndDenialCloses() {
        start();
        // Audio is asked for alone first; camera is requested only after audio has been granted.
        assertArrayEquals(new String[]{RECORD_AUDIO}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        answer(RECORD_AUDIO, PERMISSION_GRANTED);
        assertArrayEquals(new String[]{CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertFalse(activity.isFinishing());
        answer(CAMERA, PERMISSION_DENIED);
        // Denying the camera finishes the screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void readingsRatiosAndCapture() throws Exception {
        // The offset of 3 is stored before the screen starts, so even its first readings include
        // it.
        new SettingsDao(app).setCalValue(3);
        start(RECORD_AUDIO, CAMERA);
        // 1000 reads 57 dB and 3000 reads 67 dB, plus the offset 3.
        await(R.id.db_min, "最小: 60");
        FakeMicrophone.install(3000);
        await(R.id.db_max, "最大: 70");
        // The current value shows the bare number, while min, max and avg carry labels.
        assertEquals("70", text(R.id.db_current));
        assertEquals("最小: 60", text(R.id.db_min));
        int avg = Integer.parseInt(text(R.id.db_avg).replace("平均: ", ""));
        // An average over readings from both levels must lie strictly between 60 and 70.
        assertTrue(avg > 60 && avg < 70);

        View preview = activity.findViewById(R.id.camera_view);
        int w = preview.getWidth();
        assertTrue(w > 0);
        // Each click moves to the next mode: the first click shows 9:16 and the fourth shows 3:4,
        // which leaves 3:4 active for the capture.
        String[] names = {"9:16", "1:1", "全屏", "3:4"};
        // Heights follow from the preview width; for example, w = 720 gives 1280 for 9:16 (720 /
        // 0.5625), 720 for 1:1, the root's height for full screen, and 960 for 3:4 (720 / 0.75).
        int[] heights = {(int) (w / 0.5625), w, activity.findViewById(R.id.camera_root).getHeight(), (int) (w / 0.75)};
        for (int i = 0; i < 4; i++) {
            activity.findViewById(R.id.top_ratio).performClick();
            assertEquals(names[i], text(R.id.top_ratio));
            assertEquals(heights[i], preview.getLayoutParams().height);
        }

        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.capture).performClick();
        assertEquals(CameraBrowseActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The capture writes camera.jpg in filesDir at the preview's current 3:4 size and opens
        // the browse screen.
        Bitmap photo = BitmapFactory.decodeFile(app.getFilesDir() + "/camera.jpg");
        assertEquals(w, photo.getWidth());
        assertEquals(heights[3], photo.getHeight());

        // Closed, the screen leaves no refresh behind.
        String last = text(R.id.db_current);
        controller.pause().stop().destroy();
        controller = null;
        // One more second of looper time would run any refresh that was still posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(last, text(R.id.db_current));
    }

    @Test
    public void locationTogglesAndNamesThePlace() throws Exception {
        int port;
        // Port 0 picks a free port; the socket is closed again so the stub can bind to it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // Runs the stub's source file directly with the current JDK's java launcher, passing it
        // the port.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/geocoder/GeocoderServer.java", "" + port).start();
        // Blocks until the stub prints its ready line, so no request goes to a port that is not
        // yet listening.
        assertTrue(new BufferedReader(new InputStreamReader(server.getInputStream())).readLine().contains("listening"));
        SettingsDao dao = new SettingsDao(app);
        dao.setGeocoderUrl("http://127.0.0.1:" + port + "/geocoder");
        start(RECORD_AUDIO, CAMERA, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        View button = activity.findViewById(R.id.top_location);

        // Near 天安门, far from every place, then with the geocoder gone.
        String[] want = {"北京市 · 天安门", "未知位置", "获取位置失败"};
        for (int i = 0; i < 3; i++) {
            // Killing the stub and waiting for it ensures it is gone before the third fix, so that
            // lookup fails.
            if (i == 2) server.destroyForcibly().waitFor();
            // The first time location is turned on, off and on again before any fix.
            if (i == 0) {
                button.performClick();
                button.performClick();
            }
            button.performClick();
            assertEquals("定位中...", text(R.id.location));
            assertTrue(dao.getCameraLocation());
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            // Round 1 uses 0,0, while rounds 0 and 2 use the same Beijing coordinates, so the
            // failure in round 2 comes only from the missing geocoder.
            fix.setLongitude(i == 1 ? 0 : 116.397);
            fix.setLatitude(i == 1 ? 0 : 39.908);
            shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(fix);
            await(R.id.location, want[i]);
            // Turning location off hides the label and clears the stored setting in every round.
            button.performClick();
            assertEquals(View.GONE, activity.findViewById(R.id.location).getVisibility());
            assertFalse(dao.getCameraLocation());
        }
        // After the last switch-off, no location listener is left registered, including any from
        // the on, off, on sequence in the first round.
        assertTrue(shadowOf(activity.getSystemService(LocationManager.class)).getLocationUpdateListeners().isEmpty());
    }
}
