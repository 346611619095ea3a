/*
 * Tests the records tab, the fragment tagged "tab1", from an empty list through three stored
 * records to clearing them all. Records added while the tab is open appear only after switching
 * away and back, which reloads the list. The test then checks the order and text of the rows, that
 * a click opens details with the row's id, and which files in filesDir clearing removes.
 */
package cn.sollelor.fenbeiyi.ui.record;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.sollelor.fenbeiyi.MainActivity;
import cn.sollelor.fenbeiyi.R;
import cn.sollelor.fenbeiyi.database.RecordDao;
import cn.sollelor.fenbeiyi.ui.RecordDetailsActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RecordFragmentTest {
    /**
     * Joins each view's text followed by '|', so one assert can cover a whole row.
     */
    private static String texts(View row, int... ids) {
        StringBuilder b = new StringBuilder();
        for (int id : ids) b.append(((TextView) row.findViewById(id)).getText()).append('|');
        return b.toString();
    }

    @Test
    public void listsNewestFirstOpensDetailsAndClears() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        View tab = a.findViewById(R.id.main_tab_record);
        tab.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View root = a.getSupportFragmentManager().findFragmentByTag("tab1").getView();
        ListView list = root.findViewById(R.id.record_list);
        View no = root.findViewById(R.id.record_no);
        // With no records, the placeholder is shown instead of the list.
        assertEquals(View.VISIBLE, no.getVisibility());
        assertEquals(View.GONE, list.getVisibility());

        RecordDao dao = new RecordDao(a);
        long t = 1700000000000L;
        dao.addRecord(t, 5, "1.wav", 70, 40, 55, "40,70");
        // Added second but timed latest (t + 2 h), so it must be row 0; its 3725 s read 01:02:05,
        // since 3600 + 120 + 5 = 3725.
        int newest = dao.addRecord(t + 7200000, 3725, "2.wav", 80, 50, 65, "50,80");
        dao.addRecord(t + 3600000, 9, "3.wav", 60, 30, 45, "30,60");
        dao.modifyNote(newest, "楼下装修");
        // Switching tabs and back reloads the list from the database.
        a.findViewById(R.id.main_tab_detect).performClick();
        tab.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, no.getVisibility());
        ListAdapter adapter = list.getAdapter();
        assertEquals(3, adapter.getCount());
        View row = adapter.getView(0, null, list);
        assertEquals(String.format("%tF %<tR|楼下装修|01:02:05|最大 : 80dB|最小 : 50dB|平均 : 65dB|", t + 7200000),
                texts(row, R.id.record_list_item_time, R.id.record_list_note, R.id.record_list_item_secondary,
                        R.id.record_list_item_dbmax, R.id.record_list_item_dbmin, R.id.record_list_item_dbavg));
        for (int i = 1; i < 3; i++)
            assertEquals(String.format("%tF %<tR|", t + 3600000L * (2 - i)), texts(adapter.getView(i, null, list), R.id.record_list_item_time));

        list.performItemClick(row, 0, adapter.getItemId(0));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(RecordDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(newest, next.getIntExtra("id", -1));

        // Two audio files named by digits, plus two files that clearing must keep.
        String[] names = {"1700000000000.wav", "42.pcm", "camera.jpg", "12a.wav"};
        for (String n : names) assertTrue(new File(a.getFilesDir(), n).createNewFile());
        root.findViewById(R.id.record_empty_btn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dao.getRecordAll().isEmpty());
        // Only the first two names, digits followed by .wav or .pcm, are deleted; camera.jpg and
        // 12a.wav remain.
        for (int i = 0; i < 4; i++) assertEquals(names[i], i > 1, new File(a.getFilesDir(), names[i]).exists());
        assertEquals(View.VISIBLE, no.getVisibility());
        assertEquals(0, list.getAdapter().getCount());
    }
}
