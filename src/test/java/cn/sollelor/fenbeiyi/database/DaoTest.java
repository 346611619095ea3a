/*
 * Exercises RecordDao and SettingsDao on the Robolectric application's database. The record test
 * adds two rows and reads one back field by field. It then edits a note, deletes one row and
 * empties the table. The settings test checks the defaults, repeated writes, the row count and a
 * malformed stored calibration.
 */
package cn.sollelor.fenbeiyi.database;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import cn.sollelor.fenbeiyi.data.RecordInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DaoTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void recordsAddReadNoteDeleteAndEmpty() {
        RecordDao dao = new RecordDao(ctx);
        // Arguments in order are start time, duration, file name, max, min, avg and the
        // comma-joined frames, the order Recorder.stopRecord uses.
        int a = dao.addRecord(1700000000000L, 3, "1700000000000.wav", 80, 50, 65, "50,60,70");
        int b = dao.addRecord(1700000100000L, 1, "1700000100000.wav", 62, 41, 55, "41,62");
        // Ids are positive and increase in insertion order.
        assertTrue(a > 0 && b > a);

        RecordInfo r = dao.getRecord(a);
        assertEquals(a, r.id);
        assertEquals(1700000000000L, (long) r.time);
        assertEquals(3, r.duration);
        assertEquals("1700000000000.wav", r.file_name);
        assertEquals(80, r.dB_max);
        assertEquals(50, r.dB_min);
        assertEquals(65, r.dB_avg);
        // The stored frame string comes back split on commas.
        assertArrayEquals(new String[]{"50", "60", "70"}, r.db_frame);
        // A new record's note reads as an empty string, not null.
        assertEquals("", r.note);
        // An unknown id returns null instead of throwing.
        assertNull(dao.getRecord(b + 100));

        dao.modifyNote(a, "楼下装修");
        assertEquals("楼下装修", dao.getRecord(a).note);
        // Editing one note leaves the other record's note empty.
        assertEquals("", dao.getRecord(b).note);

        dao.delRecord(a);
        assertNull(dao.getRecord(a));
        assertNotNull(dao.getRecord(b));
        dao.emptyRecord();
        assertNull(dao.getRecord(b));
        assertTrue(dao.getRecordAll().isEmpty());
        // After emptying, a new id is still above the deleted ones, so ids are not reused.
        assertTrue(dao.addRecord(1, 1, "1.wav", 1, 1, 1, "1") > b);
    }

    @Test
    public void settingsDefaultsAndStoredValues() {
        SettingsDao s = new SettingsDao(ctx);
        // These are the defaults read before any write: both switches on, calibration 0, camera
        // location and agreement off.
        assertTrue(s.getKeepScreen());
        assertTrue(s.getAutoOpenDetails());
        assertEquals(0, s.getCalValue());
        assertFalse(s.getCameraLocation());
        assertFalse(s.isAgreeProtocol());
        assertEquals("https://api.tianditu.gov.cn/geocoder", s.getGeocoderUrl());

        // Writing the same values three times must not add rows: the count below stays 6.
        for (int i = 0; i < 3; i++) {
            s.setScreenKeep(false);
            s.setAutoOpenDetails(false);
            s.setCameraLocation(true);
            s.setAgreeProtocol(true);
            s.setCalValue(-3);
        }
        assertFalse(s.getKeepScreen());
        assertFalse(s.getAutoOpenDetails());
        assertTrue(s.getCameraLocation());
        assertTrue(s.isAgreeProtocol());
        assertEquals(-3, s.getCalValue());
        s.setScreenKeep(true);
        assertTrue(s.getKeepScreen());
        s.setGeocoderUrl("http://127.0.0.1:8765/geocoder");
        assertEquals("http://127.0.0.1:8765/geocoder", s.getGeocoderUrl());

        SQLiteDatabase db = new DBHelper(ctx).getWritableDatabase();
        // Six rows are counted directly in the settings table after all the writes, matching the
        // six settings read above.
        assertEquals(6, DatabaseUtils.queryNumEntries(db, "settings"));
        // A non-numeric value written straight into the table makes getCalValue fall back to 0.
        db.execSQL("UPDATE settings SET setting_value = ? WHERE setting_item = ?", new Object[]{"12a", "cal_value"});
        db.close();
        assertEquals(0, s.getCalValue());
    }
}
