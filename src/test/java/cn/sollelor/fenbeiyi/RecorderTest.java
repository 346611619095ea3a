/*
 * Runs Recorder against the fake microphone at amplitude 1000 with a calibration of 3. A
 * metering-only session must report live values near 60 dB and store neither a record nor a file.
 * A session named 7 must then store 7.wav, with frame data that agrees with the stored min, max
 * and average.
 */
package cn.sollelor.fenbeiyi;

import static org.junit.Assert.*;

import android.app.Application;

import cn.sollelor.fenbeiyi.data.RecordInfo;
import cn.sollelor.fenbeiyi.database.RecordDao;

import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecorderTest {
    @Test
    public void meterOnlyThenRestartWithFileStoresConsistentFrames() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FakeMicrophone.install(1000);
        Recorder r = new Recorder(app);
        r.setCalValue(3);
        // Before start, getdB returns -1, the not-measuring value.
        assertEquals(-1, r.getdB());
        assertTrue(r.startRecord(null));
        Thread.sleep(300);
        // The sine gives 57 dB, plus 3 of calibration; the delta of 1 allows for rounding.
        assertEquals(60, r.getdB(), 1);
        r.stopRecord();
        assertEquals(-1, r.getdB());
        assertEquals(-1, r.record_id);
        assertEquals(0, new RecordDao(app).getRecordAll().size());
        // The files folder must be empty, since metering alone writes no WAV.
        assertArrayEquals(new String[0], app.getFilesDir().list());

        assertTrue(r.startRecord("7"));
        // 1.3 s yields two closed frames and a stored duration of 1 second.
        Thread.sleep(1300);
        r.stopRecord();
        RecordInfo info = new RecordDao(app).getRecord(r.record_id);
        assertEquals("7.wav", info.file_name);
        int[] f = Arrays.stream(info.db_frame).mapToInt(Integer::parseInt).toArray();
        // Two frames per second of duration, within 1: 1.3 s stores duration 1 and two frames.
        assertEquals(info.duration * 2, f.length, 1);
        assertEquals(Arrays.stream(f).min().getAsInt(), info.dB_min);
        assertEquals(Arrays.stream(f).max().getAsInt(), info.dB_max);
        // The stored average must equal the frames' mean rounded half up, as Recorder computes it.
        assertEquals(Math.round(Arrays.stream(f).average().getAsDouble()), info.dB_avg);
        assertEquals(60, info.dB_avg, 1);
    }
}
