/*
 * Shows one saved noise record, looked up by the "id" extra through RecordDao, with its time,
 * duration, note, min/avg/max dB, a line chart of its dB frames, audio playback, note editing,
 * deletion and a feed ad. Playback runs in half-second units throughout: the seek bar max is
 * duration * 2, each step indexes db_frame, axis labels divide by 2, and seeks multiply by 500 ms.
 * onClickPlay creates the MediaPlayer lazily and starts an UpSeekBar task. Every 500 ms that task
 * moves the seek bar, updates the clock and calls markFrame to draw a red marker at the playing
 * frame. The shared mIsTouchSeekBar flag keeps the task from moving the seek bar while the user
 * drags it, and onDestroy cancels the task and releases the player.
 */
package cn.sollelor.fenbeiyi.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import cn.sollelor.fenbeiyi.R;
import cn.sollelor.fenbeiyi.data.RecordInfo;
import cn.sollelor.fenbeiyi.database.RecordDao;
import cn.sollelor.fenbeiyi.utils.DateUtil;
import cn.sollelor.fenbeiyi.utils.Utils;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdLoadType;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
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
import java.util.ArrayList;
import java.util.List;

public class RecordDetailsActivity extends AppCompatActivity {
    //广告位代码id
    private static final String AD_CODE_ID = "YOUR_AD_CODE_ID";
    /**
     * True between the start and end of a seek bar drag; while it is set, onProgressUpdate leaves
     * the seek bar's progress alone so the thumb is not pulled back.
     */
    private boolean mIsTouchSeekBar = false;

    private RecordDao recordDao;
    private TextView noteView;
    /**
     * Current polling task; null until the first play, and replaced on every start because a task
     * can run only once.
     */
    private UpSeekBar upSeekBar;
    private TextView time_current;
    /**
     * Created on the first play or seek, and stopped and released in onDestroy.
     */
    private MediaPlayer mediaPlayer;
    private XAxis xAxis;
    private RecordInfo recordInfo;
    private LineChart lineChart;
    private SeekBar playerSeekBar;
    private ImageButton playerPlayBtn;
    private FrameLayout mAdContainer;
    private LimitLine limitLine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_details);
        getWindow().setNavigationBarColor(getResources().getColor(R.color.themes));//更改底部导航栏颜色

        Intent intent = getIntent();

        // Defaults to -1 when the extra is missing.
        int id = intent.getIntExtra("id", -1);

        recordDao = new RecordDao(this);

        recordInfo = recordDao.getRecord(id);

        //若记录无法从数据库中获取
        if(recordInfo == null) {
            Toast.makeText(this, getString(R.string.text_no_record), Toast.LENGTH_SHORT).show();
            // finish() does not end onCreate, which is why all view setup sits in the else branch.
            finish();
        }
        else {
            //获取组件
            //图表播放控制器
            playerPlayBtn = findViewById(R.id.details_player_play_btn);
            time_current = findViewById(R.id.details_player_time_current);
            // The seek bar max is set just below: a 30 s record gives 60 steps of 500 ms each,
            // matching the db_frame indexes and seekTo(progress * 500).
            playerSeekBar = findViewById(R.id.details_player_seek);
            //由于该类提供的获取的单位为毫秒(量化单位设定[1秒], 因此这里使用[500毫秒])
            playerSeekBar.setMax(recordInfo.duration * 2);
            playerSeekBar.setOnSeekBarChangeListener(new SeekBarChangeListener());

            //基础信息
            TextView timeView = findViewById(R.id.record_details_time);
            TextView durationView = findViewById(R.id.record_details_duration);
            noteView = findViewById(R.id.record_details_note);

            //测量信息
            TextView minView = findViewById(R.id.record_details_min);
            TextView avgView = findViewById(R.id.record_details_avg);
            TextView maxView = findViewById(R.id.record_details_max);

            //图表
            time_current = findViewById(R.id.details_player_time_current);
            TextView durationTotalView = findViewById(R.id.details_player_time_duration);

            // Runs after layout, because the widths it needs are still zero at this point.
            setNoteViewMaxWidth();

            //显示数据
            noteView.setText(recordInfo.note.equals("") ? "添加备注" : recordInfo.note);

            timeView.setText(DateUtil.dataFormat(recordInfo.time));
            durationView.setText(DateUtil.secondFormat(recordInfo.duration));

            minView.setText(Integer.toString(recordInfo.dB_min));
            avgView.setText(Integer.toString(recordInfo.dB_avg));
            maxView.setText(Integer.toString(recordInfo.dB_max));

            durationTotalView.setText(DateUtil.secondFormat(recordInfo.duration));

            //载入图表
            loadChart();

            //获取广告容器
            mAdContainer = findViewById(R.id.ad_container);

            //开始载入广告
            mAdContainer.post(()-> loadAd());
        }
    }

    //设置备注的最大宽度为 备注布局总宽度 - 编辑按钮宽度 - 编辑按钮左外边距
    private void setNoteViewMaxWidth() {
        //获取备注包裹布局和编辑按钮
        LinearLayout note_wrap = findViewById(R.id.record_details_note_wrap);
        ImageView edit_img_btn = findViewById(R.id.record_details_modify_note_btn);

        // Posting waits until the views are measured. For example, a 300 px wrapper, a 24 px
        // button and an 8 px left margin leave the note a maximum of 268 px.
        note_wrap.post(() -> {
            //获取按钮的Layout params
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) edit_img_btn.getLayoutParams();

            //筛选出最大宽度
            noteView.setMaxWidth(note_wrap.getWidth() - edit_img_btn.getWidth() - params.leftMargin);

        });
    }

    //加载图表
    private void loadChart() {
        // Builds a static chart with touch, drag and scaling off. Only the x axis and the left y
        // axis are drawn, and db_frame supplies the one filled curve, whose x values are frame
        // indexes.
        lineChart = findViewById(R.id.details_line_chart);
        //不绘制网格背景
        lineChart.setDrawGridBackground(false);
        //禁用触摸手势
        lineChart.setTouchEnabled(false);
        lineChart.setDragEnabled(false);
        //禁用缩放
        lineChart.setScaleEnabled(false);

        //禁用图例
        lineChart.getLegend().setEnabled(false);
        //禁用描述
        lineChart.getDescription().setEnabled(false);

        xAxis = lineChart.getXAxis();

        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextColor(ContextCompat.getColor(this, R.color.text_main));
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(false);
        // One label per second of the record, for example up to 30 labels across the 60 frames of
        // a 30 s record; false lets the library place them.
        xAxis.setLabelCount(recordInfo.duration, false);
        // Turns frame indexes back into whole seconds (see MyAxisValueFormatter).
        xAxis.setValueFormatter(new MyAxisValueFormatter());

        // The top of this axis, set just below, is the larger of dB_max and 100: a max of 85 dB
        // gives 100, and 112 dB gives 112.
        YAxis left = lineChart.getAxisLeft();
        left.setTextColor(ContextCompat.getColor(this, R.color.text_main));
        //设置不显示轴线
        left.setDrawAxisLine(false);
        //设置坐标轴最大值
        left.setAxisMaximum(recordInfo.dB_max > 100 ? recordInfo.dB_max : 100);
        //设置网格线颜色
        left.setGridColor(ContextCompat.getColor(this, R.color.dividing_line));
        //设置坐标轴宽度
        left.setAxisLineWidth(1f);

        //禁用与左侧对称的右轴
        lineChart.getAxisRight().setEnabled(false);

        //设置数据数组
        ArrayList<Entry> values = new ArrayList<>();

        //载入点
        String[] db_frame = recordInfo.db_frame;
        // A frame that fails to parse is logged and skipped. Later points keep their own index i,
        // so the curve simply has a gap there.
        for (int i = 0; i < db_frame.length; i++)
            try {
                values.add(new Entry(i, Integer.parseInt(db_frame[i])));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

        //设置数据集
        LineDataSet data = new LineDataSet(values, "dB");

        //设置曲线不显示圆点
        data.setDrawCircles(false);
        //设置曲线值不显示在坐标上
        data.setDrawValues(false);
        //设置折点样式(还有默认和折线两个样式)
        data.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
        //设置填充
        data.setDrawFilled(true);

        //设置渐变
        data.setFillDrawable(new GradientDrawable(
                GradientDrawable.Orientation.BOTTOM_TOP,//渐变方向
                new int[]{0xFF009AD6, 0xFF3CDF5F, 0xFFCDD513, 0xFFFF4639, 0xFF26282C}//渐变色
        ));


        // One data set only; LineData takes a list, so the single set is wrapped.
        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        //添加数据源
        dataSets.add(data);

        //传入数据源
        LineData lineData = new LineData(dataSets);

        //设置数据
        lineChart.setData(lineData);

        //刷新
        lineChart.invalidate();
    }

    /**
     * Maps a frame index to seconds by halving and truncating: 7 gives "3" and 9 gives "4". Zero
     * and negatives give an empty label.
     */
    class MyAxisValueFormatter extends ValueFormatter {
        @Override
        public String getFormattedValue(float value) {
            return value > 0 ? "" + (int) (value / 2) : "";
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels the polling task first and then frees the player, so no later update touches a
        // released player.
        super.onDestroy();
        //检测异步线程是否正在工作，有就关闭
        if (upSeekBar != null && upSeekBar.getStatus() == AsyncTask.Status.RUNNING)
            upSeekBar.cancel(true);
        //检测多媒体播放对象是否存在，有就关闭并释放
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying())
                mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public void onClickBack(View view) { finish(); }

    public void onClickDelete(View view) {
        // The confirm action removes the database row and then the audio file of the same name
        // from the app's private files.
        new AlertDialog.Builder(this)
                .setTitle("删除记录")
                .setMessage("确定要删除这条记录吗？")
                .setPositiveButton("确定", (dialog, which) -> {
                    //将记录从数据库中删除
                    recordDao.delRecord(recordInfo.id);
                    //删除内部存储中的对应文件
                    this.deleteFile(recordInfo.file_name);
                    // Closes this screen once the record is gone.
                    finish();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    public void onClickEditNote(View view) {
        // Prefilled with the current note, and the cursor is placed at its end.
        EditText editText = new EditText(this);
        editText.setText(recordInfo.note);//设置默认值
        editText.setSelection(recordInfo.note.length());//设置光标位置

        new AlertDialog.Builder(this)
                .setTitle("修改备注")
                .setView(editText)
                .setPositiveButton("确定", (dialog, which) -> {
                    String note = editText.getText().toString();
                    // The note is saved to the database first; the in-memory copy and the view are
                    // updated after.
                    recordDao.modifyNote(recordInfo.id, note);
                    //更改内存中的值，以避免下次编辑时出现备注不更新的bug
                    recordInfo.note = note;
                    //更新界面备注显示
                    noteView.setText(note);
                })
                .setNegativeButton("取消", null)
                .show();
    }
    //点击播放/暂停按钮
    public void onClickPlay(View view) {
        //mediaplayer若未初始化则初始化mediaplayer
        if (mediaPlayer == null){
            // Plays the record's file from internal storage, the same file that onClickDelete
            // removes; prepare() is synchronous, so start() can follow at once.
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            try {
                mediaPlayer.setDataSource(getFilesDir() + "/" + recordInfo.file_name);
                mediaPlayer.prepare();
                //当播放完成后对页面进行初始化
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // When playback ends, the seek bar, clock, button icon and chart marker
                        // all return to their idle state; the player is kept for replay.
                        playerSeekBar.setProgress(0);
                        time_current.setText("00:00:00");
                        playerPlayBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_baseline_play_24));
                        xAxis.removeAllLimitLines();
                        lineChart.invalidate();
                    }
                });
            } catch (IOException e) {
                // An unreadable file leaves no player to start; the next tap tries again.
                e.printStackTrace();
                mediaPlayer.release();
                mediaPlayer = null;
                return;
            }
        }

        // Play and pause toggle on each tap. Any running poller is cancelled either way, so at
        // most one task updates the screen.
        if (mediaPlayer.isPlaying()) {
            //正在播放关闭mediaplayer
            mediaPlayer.pause();
            playerPlayBtn.setImageDrawable(getDrawable(R.drawable.ic_baseline_play_24));

            //检测异步线程是否正在工作，有就关闭
            if (upSeekBar != null && upSeekBar.getStatus() == AsyncTask.Status.RUNNING)
                upSeekBar.cancel(true);
        }else {
            mediaPlayer.start();
            playerPlayBtn.setImageDrawable(getDrawable(R.drawable.ic_baseline_pause_24));

            //检测异步线程是否正在工作，有就关闭
            if (upSeekBar != null && upSeekBar.getStatus() == AsyncTask.Status.RUNNING)
                upSeekBar.cancel(true);

            // AsyncTask objects run once, so each start needs a fresh task.
            upSeekBar = new UpSeekBar();
            upSeekBar.execute();
        }
    }

    //加载信息流广告
    private void loadAd() {
        // Requests one express ad sized to the ad container's measured width, passed through
        // Utils.px2dp. loadAd is posted from onCreate, so the container has been laid out by this
        // time.
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(AD_CODE_ID)
                .setSupportDeepLink(true)
                .setAdCount(1)
                .setExpressViewAcceptedSize(Utils.px2dp(this, mAdContainer.getWidth()), 0f)
                .setAdLoadType(TTAdLoadType.LOAD)
                .build();

        TTAdSdk.getAdManager().createAdNative(this).loadNativeExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                // With no ad returned the container stays empty.
                if (ads == null || ads.size() == 0)
                    return;
                TTNativeExpressAd ad = ads.get(0);
                ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
                    @Override
                    public void onRenderSuccess(View view, float width, float height) {
                        Toast.makeText(RecordDetailsActivity.this, "渲染成功", Toast.LENGTH_SHORT).show();
                        //渲染成功后放入广告容器
                        mAdContainer.removeAllViews();
                        // Any earlier ad view is removed just above so the container holds only
                        // this one.
                        mAdContainer.addView(view);
                    }

                    @Override
                    public void onAdClicked(View view, int type) {
                    }

                    @Override
                    public void onAdShow(View view, int type) {
                    }

                    @Override
                    public void onRenderFail(View view, String msg, int code) {
                    }
                });
                // When the user dislikes the ad, it is taken off the screen.
                ad.setDislikeCallback(RecordDetailsActivity.this, new TTAdDislike.DislikeInteractionCallback() {
                    @Override
                    public void onSelected(int position, String value, boolean enforce) {
                        //用户关闭广告后移除
                        mAdContainer.removeAllViews();
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onShow() {
                    }
                });
                // Rendering reports back through onRenderSuccess or onRenderFail above.
                ad.render();
            }

            @Override
            public void onError(int code, String message) {
            }
        });
    }

    /**
     * Marks frame index of the record on the chart with a red line labelled with its dB, in place of
     * any earlier marker. The label sits right of the line in the first half, left of it after.
     */
    public static void markFrame(Context context, XAxis xAxis, RecordInfo record, int index) {
        // The label is the raw db_frame text plus "dB". Callers must keep index below
        // db_frame.length, which onProgressUpdate checks before calling.
        LimitLine limitLine = new LimitLine(index, record.db_frame[index] + "dB");
        limitLine.setLineWidth(1f);
        limitLine.setTextColor(ContextCompat.getColor(context, R.color.text_main));
        limitLine.setLineColor(Color.RED);
        // Compares against duration because there are two frames per second. For a 10 s record of
        // 20 frames, index 7 puts the label right of the line and index 12 puts it left, keeping
        // the label inside the chart.
        if (index < record.duration)
            limitLine.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_TOP);
        else
            limitLine.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_TOP);
        // Clearing first leaves only the newest marker on the axis.
        xAxis.removeAllLimitLines();
        xAxis.addLimitLine(limitLine);
    }

    //获取mediaplayer提供的当前时间，每隔500毫秒做页面更新
    class UpSeekBar extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            // The loop ends once the player pauses, stops or is gone. A cancel interrupts the
            // sleep, the exception is logged, and the loop checks isPlaying again.
            while (mediaPlayer != null && mediaPlayer.isPlaying()) {
                try {
                    Thread.sleep(500);
                    publishProgress();

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            // Checked again on the UI thread, since playback may have ended after the update was
            // posted. Integer division runs before Math.round, so 2750 ms gives frame 5 and a
            // clock of 2 s.
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                //以500毫秒为单位计算当前位置
                int currentPosition = Math.round(mediaPlayer.getCurrentPosition() / 500);
                //由于最小输出单位是秒，将毫秒转换为秒
                time_current.setText(DateUtil.secondFormat(Math.round(mediaPlayer.getCurrentPosition() / 1000)));
                // Skipped during a drag so the user's thumb position wins.
                if (!mIsTouchSeekBar)
                    playerSeekBar.setProgress(currentPosition);

                // Within the recorded frames the marker follows playback; past the last frame it
                // is cleared.
                if(currentPosition < recordInfo.db_frame.length) {
                    markFrame(RecordDetailsActivity.this, xAxis, recordInfo, currentPosition);
                    lineChart.invalidate();
                }
                else {
                    xAxis.removeAllLimitLines();
                    lineChart.invalidate();
                }
            }
        }

    }

    /**
     * Drag handling: the seek bar change listener marks the drag and, when it ends, seeks the
     * player to the released step.
     */
    class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            //开始滚动，设置为true，禁止页面调用
            mIsTouchSeekBar = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Each step is 500 ms, so releasing at step 9 seeks to 4500 ms.
            if (mediaPlayer != null)
                //根据播放器时间的计算方式乘500发给播放器
                mediaPlayer.seekTo(seekBar.getProgress() * 500); //切换进度
            else {
                // With no player yet, onClickPlay creates, prepares and starts it, then the seek
                // moves it to the dragged position; an unreadable file leaves none.
                onClickPlay(playerPlayBtn);
                if (mediaPlayer != null) mediaPlayer.seekTo(seekBar.getProgress() * 500); //切换进度
            }
            //完成滚动，设置滚动为false，启动
            mIsTouchSeekBar = false;
        }
    }
}
