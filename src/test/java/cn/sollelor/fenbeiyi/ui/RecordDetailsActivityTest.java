/*
 * Exercises the record details screen against a real RecordDao row and a real WAV file in
 * filesDir, with Robolectric's MediaPlayer shadow standing in for playback. open() writes the
 * audio, registers its 2000 ms length with the shadow and captures each created player into a
 * field. It then stores the record and builds the screen from the row id; every test starts there.
 * The tests cover the shown figures and chart, play and pause with seeking and a position marker,
 * an audio source that fails, editing the note, deleting the record and opening an id that no
 * longer exists.
 */
package cn.sollelor.fenbeiyi.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.sollelor.fenbeiyi.R;
import cn.sollelor.fenbeiyi.database.RecordDao;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RecordDetailsActivityTest {
    /**
     * Fixed record time in epoch milliseconds; it also names the WAV file, so the record and its
     * file match.
     */
    private static final long T = 1700000000000L;
    /**
     * Filled by the shadow's create listener, because the screen creates its own player
     * internally.
     */
    private final MediaPlayer[] player = new MediaPlayer[1];
    private File wav;

    // 2 s silent 16-bit mono WAV in filesDir, its record, the details screen
    private RecordDetailsActivity open() throws Exception {
        wav = new File(RuntimeEnvironment.getApplication().getFilesDir(), T + ".wav");
        // A 44-byte RIFF header followed by n data bytes: PCM format 1, one channel, 8000 Hz and 2
        // bytes per frame, so the byte rate is 16000 and 32000 bytes last exactly 2 s.
        int n = 32000;
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(n);
        Files.write(wav.toPath(), b.array());
        // The shadow does not read the file, so the 2000 ms duration must be registered for this
        // exact data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(wav.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowMediaPlayer.setCreateListener((p, s) -> player[0] = p);
        // As the assertions show, the arguments are time, duration in seconds, file name, max,
        // min, avg, and then the dB frames separated by commas.
        int id = new RecordDao(RuntimeEnvironment.getApplication())
                .addRecord(T, 2, wav.getName(), 80, 50, 65, "50,60,70,80");
        return Robolectric.buildActivity(RecordDetailsActivity.class, new Intent().putExtra("id", id)).setup().get();
    }

    private static String texts(RecordDetailsActivity a, int... ids) {
        StringBuilder b = new StringBuilder();
        for (int id : ids) b.append(((TextView) a.findViewById(id)).getText()).append('|');
        return b.toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int icon(ImageButton b) {
        return shadowOf(b.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void showsRecordAndPlaysWithSeekAndMarker() throws Exception {
        RecordDetailsActivity a = open();
        idle();
        // The figures are read in min, avg, max order (50, 65, 80), and the 2 s duration reads
        // 00:00:02.
        assertEquals(String.format("%tF %<tT|00:00:02|50|65|80|", T), texts(a, R.id.record_details_time,
                R.id.record_details_duration, R.id.record_details_min, R.id.record_details_avg, R.id.record_details_max));
        LineChart chart = a.findViewById(R.id.details_line_chart);
        LineData data = ReflectionHelpers.getField(chart, "data");
        // Four entries come from "50,60,70,80", and index 2 holds 70.
        assertEquals(4, data.getDataSets().get(0).getEntryCount());
        assertEquals(70f, data.getDataSets().get(0).getEntryForIndex(2).getY(), 0);
        assertEquals(0, ((ViewGroup) a.findViewById(R.id.ad_container)).getChildCount());

        ImageButton play = a.findViewById(R.id.details_player_play_btn);
        play.performClick();
        assertTrue(player[0].isPlaying());
        assertEquals(R.drawable.ic_baseline_pause_24, icon(play));

        // the poll sleeps 500 ms on a real thread; the player's clock is the looper's
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        var lines = chart.getXAxis().getLimitLines();
        // Waits up to 100 × 50 ms of real time for the poll thread to add a marker, idling the
        // main looper each round so its posted work runs.
        for (int i = 0; i < 100 && lines.isEmpty(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(1, lines.size());
        // With 4 frames over 2000 ms, each frame spans 500 ms, so at 600 ms the marker sits on
        // frame 1 and carries that frame's 60 dB.
        assertEquals(1f, lines.get(0).getLimit(), 0);
        assertEquals("60dB", lines.get(0).getLabel());
        SeekBar seek = a.findViewById(R.id.details_player_seek);
        assertEquals(1, seek.getProgress());
        // Progress counts frames, so 3 × 500 ms gives the 1500 ms checked below;
        // onStopTrackingTouch is called by hand because setProgress does not deliver it.
        seek.setProgress(3);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        idle();
        assertEquals(1500, player[0].getCurrentPosition());

        play.performClick();
        assertFalse(player[0].isPlaying());
        assertEquals(R.drawable.ic_baseline_play_24, icon(play));
    }

    @Test
    public void unreadableAudioLeavesPlayStopped() throws Exception {
        RecordDetailsActivity a = open();
        // The same data source now throws, so pressing play must leave the button on its play
        // icon.
        ShadowMediaPlayer.addException(DataSource.toDataSource(wav.getPath()), new IOException("unreadable"));
        ImageButton play = a.findViewById(R.id.details_player_play_btn);
        play.performClick();
        assertEquals(R.drawable.ic_baseline_play_24, icon(play));
    }

    @Test
    public void editsNoteDeletesAndUnknownIdCloses() throws Exception {
        RecordDetailsActivity a = open();
        RecordDao dao = new RecordDao(a);
        a.findViewById(R.id.record_details_modify_note_btn).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("楼下装修");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("楼下装修|", texts(a, R.id.record_details_note));
        // The id is read back from the intent, because open() does not return it.
        int id = a.getIntent().getIntExtra("id", -1);
        assertEquals("楼下装修", dao.getRecord(id).note);

        // Called directly with a null view; the confirm dialog's positive button then carries out
        // the delete.
        a.onClickDelete(null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(dao.getRecord(id));
        // Deleting also removes the WAV file and finishes the screen.
        assertFalse(wav.exists());
        assertTrue(a.isFinishing());

        // The row is gone now, so a fresh screen with the same id shows the no-record toast and
        // finishes.
        a = Robolectric.buildActivity(RecordDetailsActivity.class, new Intent().putExtra("id", id)).setup().get();
        assertEquals(a.getString(R.string.text_no_record), ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }
}
