/*
 * Shows one saved noise recording, found by the "id" extra through RecordDao: summary texts, a
 * line chart of its per-frame dB values, a note that can be edited, and playback of its audio
 * file. Frames are 500 ms apart, so the chart x value, the frame index and the seek bar progress
 * all count in half seconds. The MediaPlayer is created on the first play. While it plays,
 * PlaybackTask wakes every 500 ms and, on the UI thread, moves the seek bar and a red marker line
 * on the chart. SeekListener raises the seeking flag during a drag so those updates do not fight
 * the user, and onDestroy cancels the task and releases the player.
 */
package cn.sollelor.fenbeiyi.ui.record;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import cn.sollelor.fenbeiyi.R;
import cn.sollelor.fenbeiyi.data.RecordInfo;
import cn.sollelor.fenbeiyi.database.RecordDao;
import cn.sollelor.fenbeiyi.utils.DateUtil;

import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class RecordDetailsActivity extends AppCompatActivity {
    public static final int NONE = 0;
    public RecordInfo record;
    public TextView timeView, noteView;
    public LineChart chart;
    public SeekBar seekBar;
    public XAxis xAxis;
    public SimpleAdapter adapter;
    public MediaPlayer player;
    /**
     * Each new start cancels the previous task before creating this one, so one task drives the
     * progress display at a time.
     */
    public PlaybackTask playbackTask;
    public ImageButton playButton;
    public RecordDao repository;
    public int recordId;
    /**
     * True from the start to the end of a drag on the seek bar; while it is set PlaybackTask
     * leaves the bar's progress alone.
     */
    public boolean seeking = false;

    public TTFeedAd feedAd;

    public FrameLayout adContainer;

    public FrameLayout adContainerTop;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_details);

        // -1 is used when the extra is missing; whatever getRecord returns for it is checked for
        // null below.
        recordId = getIntent().getIntExtra("id", -1);
        repository = new RecordDao(this);
        record = repository.getRecord(recordId);

        // Returning here skips all view setup, so player and playbackTask stay null; onDestroy
        // still runs and checks both for null.
        if (record == null) {
            Toast.makeText(this, getString(R.string.text_no_record), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // 处理播放按钮
        playButton = findViewById(R.id.details_player_play_btn);
        timeView = findViewById(R.id.details_player_time_current);
        seekBar = findViewById(R.id.details_player_seek);

        // 播放
        playButton.setOnClickListener(this::onClickPlay);
        // 布局没有单独的停止按钮：播放中再点播放按钮即暂停
        // With a 30 s record the bar gets 60 steps. A step p maps to p × 500 ms in the audio.
        seekBar.setMax(record.duration * 2); // 录制时是 500ms 为间隔，显示时是 1000ms。
        seekBar.setOnSeekBarChangeListener(new SeekListener());

        TextView startTimeView = findViewById(R.id.record_details_time);
        TextView recordDuration = findViewById(R.id.record_details_duration);
        noteView = findViewById(R.id.record_details_note);
        TextView averageValueView = findViewById(R.id.record_details_avg);
        TextView minValueView = findViewById(R.id.record_details_min);
        TextView maxValueView = findViewById(R.id.record_details_max);
        timeView = findViewById(R.id.details_player_time_current);
        TextView timeEndView = findViewById(R.id.details_player_time_duration);
        LinearLayout noteLayout = findViewById(R.id.record_details_note_wrap);
        ImageView noteEdit = findViewById(R.id.record_details_modify_note_btn);

        // Posting waits until layout has run, because getHeight gives 0 before then; the edit icon
        // is then made as tall as the note row.
        noteLayout.post(() -> {
            ViewGroup.LayoutParams params = noteEdit.getLayoutParams();
            params.height = noteLayout.getHeight();

            noteEdit.setLayoutParams(params);
        });

        // An empty note shows a placeholder prompt instead of a blank line; record.note must not
        // be null here.
        noteView.setText(record.note.isEmpty() ? "添加备注" : record.note);

        Date date = new Date(record.time);
        // record.time is taken as epoch milliseconds and shown in the device's default time zone.
        startTimeView.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date));
        recordDuration.setText(DateUtil.secondFormat(record.duration));

        averageValueView.setText(String.valueOf(record.dB_avg));
        minValueView.setText(String.valueOf(record.dB_min));
        maxValueView.setText(String.valueOf(record.dB_max));

        timeEndView.setText(DateUtil.secondFormat(record.duration));

        chart = findViewById(R.id.details_line_chart);
        chart.setDrawGridBackground(false);
        chart.setTouchEnabled(false);
        chart.setDragEnabled(false);
        chart.setScaleEnabled(false);

        chart.getLegend().setEnabled(false);
        chart.getDescription().setEnabled(false);

        xAxis = chart.getXAxis();
        // X 轴位置
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextColor(ContextCompat.getColor(this, R.color.text_main));
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(false);

        // One label per second of recording while entries come two per second; force=false lets
        // the chart round the label spacing.
        xAxis.setLabelCount(record.duration, false);

        // X values are frame indexes in half seconds, so the formatter halves them.
        xAxis.setValueFormatter(new HalfSecondFormatter());

        YAxis yAxis = chart.getAxisLeft();
        yAxis.setTextColor(ContextCompat.getColor(this, R.color.text_main));

        yAxis.setDrawAxisLine(false);
        // The Y axis tops out at 100 dB unless the record was louder: dB_max 87 gives 100, dB_max
        // 112 gives 112.
        int yAxisMax = record.dB_max > 100 ? record.dB_max : 100;
        yAxis.setAxisMaximum(yAxisMax);
        yAxis.setGridColor(ContextCompat.getColor(this, R.color.dividing_line));
        yAxis.setAxisLineWidth(1f);

        chart.getAxisRight().setEnabled(false);

        ArrayList<Entry> yValues = new ArrayList<>();
        String[] frames = record.db_frame;
        // The loop index is the x value, so a frame that fails to parse leaves a gap but later
        // frames keep their correct time.
        for (int index = 0; index < frames.length; index++) {
            try {
                yValues.add(new Entry(index, Integer.parseInt(frames[index])));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        LineDataSet set = new LineDataSet(yValues, "dB");
        set.setDrawCircles(false);
        set.setDrawValues(false);
        set.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
        set.setDrawFilled(true);

        // The colours run from the bottom of the filled area to the top, spread evenly over its
        // height.
        set.setFillDrawable(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{0xFF009AD6, 0xFF3CDF5F, 0xFFCDD513, 0xFFFF4639, 0xFF26282C}));

        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(set);
        LineData lineData = new LineData(dataSets);
        chart.setData(lineData);
        chart.invalidate();

        adContainerTop = findViewById(R.id.ad_container_top);
        adContainer = findViewById(R.id.ad_container);
        // Deferred with post so the ad loads after the layout has been measured.
        adContainerTop.post(this::loadAd);
    }

    private void loadAd() {
    }

    public void onClickBack(View view) {
        finish();
    }

    public void onClickEditNote(View view) {
        EditText editText = new EditText(RecordDetailsActivity.this);
        editText.setText(record.note);
        // Places the cursor after the existing note text.
        editText.setSelection(record.note.length());

        new AlertDialog.Builder(RecordDetailsActivity.this)
                .setTitle("修改备注")
                .setView(editText)
                .setPositiveButton("确定", (dialog, which) -> {
                    // Saves the note, then updates the copy in memory and the view.
                    record.note = editText.getText().toString();
                    repository.modifyNote(record.id, record.note);
                    noteView.setText(record.note);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    public void onClickPlay(View view) {
        // Created on the first play and reused for pause and resume. It is released in onDestroy,
        // or at once when its file cannot be read.
        if (player == null) {
            player = new MediaPlayer();

            player.setAudioStreamType(AudioManager.STREAM_MUSIC);

            try {
                // The audio is read from the app's private files directory under the record's
                // file_name.
                player.setDataSource(getFilesDir() + "/" + record.file_name);
                // prepare is synchronous, so the player is ready for start when this returns, or
                // an IOException is thrown.
                player.prepare();

                // On completion the player stops playing, so PlaybackTask's loop ends; this resets
                // the bar, time, icon and marker, and a later start plays from the beginning.
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        seekBar.setProgress(0);
                        timeView.setText("00:00:00");
                        playButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_baseline_play_24));

                        xAxis.removeAllLimitLines();
                        chart.invalidate();
                    }
                });
            } catch (IOException e) {
                // An unreadable file leaves no player to start; the next tap tries again.
                e.printStackTrace();
                player.release();
                player = null;
                return;
            }
        }

        // After a pause, the next tap takes the else branch and start resumes from the paused
        // position.
        if (player.isPlaying()) {
            // 暂停
            player.pause();

            playButton.setImageResource(R.drawable.ic_baseline_play_24);

            // Once paused, isPlaying is false, so the task's loop would also end on its next
            // wake-up.
            if (playbackTask != null && playbackTask.getStatus() == AsyncTask.Status.RUNNING) {
                playbackTask.cancel(true);
            }
        } else {
            // 开始
            player.start();

            playButton.setImageResource(R.drawable.ic_baseline_pause_24);

            if (playbackTask != null && playbackTask.getStatus() == AsyncTask.Status.RUNNING) {
                playbackTask.cancel(true);
            }
            playbackTask = new PlaybackTask();
            playbackTask.execute();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (playbackTask != null && playbackTask.getStatus() == AsyncTask.Status.RUNNING) {
            playbackTask.cancel(true);
        }

        // Setting player to null also ends PlaybackTask's loop, which checks player for null on
        // each pass.
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
            player.release();
            player = null;
        }

        if (feedAd != null) {
            feedAd.destroy();
        }
    }

    public class HalfSecondFormatter extends ValueFormatter {
        @Override
        public String getFormattedValue(float value) {
            // Shows whole seconds: x 7 gives "3", x 8 gives "4". Zero and negative values get an
            // empty label.
            return value > 0 ? (int) (value / 2) + "" : "";
        }
    }

    public class PlaybackTask extends AsyncTask<Void, Void, Void> {
        @Override
        public Void doInBackground(Void... voids) {
            // Sleeps 500 ms per pass, matching the frame spacing; the loop ends when the player is
            // released or stops playing.
            while (player != null && player.isPlaying()) {
                try {
                    Thread.sleep(500);
                    // Hands off to the UI thread, where onProgressUpdate runs; views are only
                    // touched there.
                    publishProgress();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        public void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);

            if (player != null && player.isPlaying()) {
                // Position to frame: 3260 ms / 500 = 6.52, rounded to frame 7; the time text
                // rounds 3260 / 1000 to 3 s.
                int frameIndex = Math.round(player.getCurrentPosition() / 500f);

                timeView.setText(DateUtil.secondFormat(Math.round(player.getCurrentPosition() / 1000f)));
                if (!seeking) {
                    seekBar.setProgress(frameIndex);
                }

                // Rounding near the end can reach one past the last frame; then no marker is
                // drawn.
                if (frameIndex < record.db_frame.length) {
                    LimitLine dataLine = new LimitLine(frameIndex, record.db_frame[frameIndex] + "dB");
                    dataLine.setLineWidth(1f);
                    dataLine.setTextColor(ContextCompat.getColor(RecordDetailsActivity.this, R.color.text_main));
                    dataLine.setLineColor(Color.RED);
                    // 前半段与后半段使用不同的标签位置
                    dataLine.setLabelPosition(frameIndex < record.duration
                            ? LimitLine.LimitLabelPosition.RIGHT_TOP : LimitLine.LimitLabelPosition.LEFT_TOP);

                    // All marker lines are removed before adding the new one, so exactly one line
                    // shows.
                    xAxis.removeAllLimitLines();
                    xAxis.addLimitLine(dataLine);
                } else {
                    xAxis.removeAllLimitLines();
                }
                chart.invalidate();
            }
        }
    }

    public class SeekListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // do nothing
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // 标记是否正在拖动
            seeking = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // 拖动事件结束
            if (player != null) {
                // Progress counts half seconds: progress 14 seeks to 7000 ms.
                player.seekTo(seekBar.getProgress() * 500); // 按 seekBar 的值定位
            } else {
                // 定位时没有开始播放
                onClickPlay(playButton);
                if (player != null) player.seekTo(seekBar.getProgress() * 500); // 按 seekBar 的值定位
            }
            // Cleared only after seeking, so the next progress update reads the new position.
            seeking = false;
        }
    }
}
