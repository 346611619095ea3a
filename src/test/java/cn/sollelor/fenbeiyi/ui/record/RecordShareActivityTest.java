/*
 * Robolectric tests for the screen that turns a stored recording into frame images and an MP4 file
 * and then shares it. Each test starts through open, which registers a pass-through AVC encoder
 * with ShadowMediaCodec, stores a record and launches the activity with share-target extras.
 * Export work finishes off the main thread and reports back through posts, so runUntil pumps the
 * main looper until the activity's status reaches the wanted ExportState.
 */
package cn.sollelor.fenbeiyi.ui.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import cn.sollelor.fenbeiyi.R;
import cn.sollelor.fenbeiyi.database.RecordDao;
import cn.sollelor.fenbeiyi.ui.record.RecordShareActivity.ExportState;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaCodec;

@RunWith(RobolectricTestRunner.class)
public class RecordShareActivityTest {
    /**
     * The fake encoder gets 1 << 21 (2,097,152) bytes for both its input and output buffer sizes.
     * withId false leaves out the recordId extra, which is the case badExtrasShowErrorAndClose
     * relies on.
     */
    private static RecordShareActivity open(boolean withId) {
        // 6 帧（3 秒）的记录；编码器把输入原样作为输出
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(
                1 << 21, 1 << 21, (in, out) -> out.put(in)));
        // addRecord returns the new row id that open later passes as recordId. The comma list has
        // six values, as many as the frame files the first test expects.
        int id = new RecordDao(RuntimeEnvironment.getApplication())
                .addRecord(1700000000000L, 3, "a.m4a", 80, 50, 65, "50,60,70,80,65,55");
        Intent intent = new Intent().putExtra("target", 1).putExtra("targetName", "微信");
        if (withId) intent.putExtra("recordId", id);
        return Robolectric.buildActivity(RecordShareActivity.class, intent).setup().get();
    }

    /**
     * First advances the looper clock by 1.1 s so delayed posts run. It then idles and sleeps 50
     * ms up to 400 times, about 20 s of real time. It returns quietly on timeout, so each caller
     * asserts the status itself.
     */
    private static void runUntil(RecordShareActivity a, ExportState state) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        for (int i = 0; i < 400 && a.status != state; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void generatesFramesAndVideo() throws Exception {
        RecordShareActivity a = open(true);
        runUntil(a, ExportState.FINISH);
        assertEquals(ExportState.FINISH, a.status);
        // The frames are expected as frame_0.jpg to frame_5.jpg under
        // cache/record_share/<recordId>/image/.
        File images = new File(a.getCacheDir(), "record_share/" + a.recordId + "/image/");
        for (int i = 0; i < 6; i++) assertTrue(new File(images, "frame_" + i + ".jpg").exists());
        assertTrue(a.shareFile.length() > 0);
        // Target 1 exports through the share chooser, with the video as a content uri.
        a.findViewById(R.id.buttonExportVideo).performClick();
        // The chooser intent wraps the real send intent in EXTRA_INTENT, so it is unwrapped before
        // its type and stream are checked.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/mp4", send.getType());
        assertEquals("content", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
    }

    @Test
    public void badExtrasShowErrorAndClose() {
        RecordShareActivity a = open(false);
        shadowOf(Looper.getMainLooper()).idle();
        // Without recordId, the error text must appear on the cover view once the looper has run.
        // Finishing then takes effect at once, unlike in the cancel test.
        assertEquals("记录不存在或目标错误！", ((TextView) a.findViewById(R.id.coverText)).getText().toString());
        a.finish();
        assertTrue(a.isFinishing());
    }

    @Test
    public void cancelStopsGeneration() throws Exception {
        RecordShareActivity a = open(true);
        // While generation runs, finish is held back by a confirmation dialog, so isFinishing
        // stays false until its positive button is pressed. The export must then end in ERROR with
        // the share file removed.
        a.finish();
        assertFalse(a.isFinishing());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runUntil(a, ExportState.ERROR);
        assertTrue(a.isFinishing());
        assertFalse(a.shareFile.exists());
    }
}
