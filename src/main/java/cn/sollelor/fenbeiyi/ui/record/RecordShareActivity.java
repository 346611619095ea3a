/*
 * Builds a shareable video from a stored decibel record. It renders the record's share card once
 * per recorded frame, saves each rendering as a JPEG in the cache, and encodes the frames into an
 * MP4 that can then go to the system share sheet or be copied into the public Movies folder.
 * onCreate loads the record and fills the card and chart, then starts saveFrames a second later;
 * saveFrames re-posts itself on the UI thread once per frame and hands encoding to a background
 * thread. The volatile status field ties these steps to the encoding thread, the cancel dialog in
 * finish() and the export button. A full-screen ad loads in parallel and is released in onDestroy.
 */
package cn.sollelor.fenbeiyi.ui.record;

import static cn.sollelor.fenbeiyi.ui.RecordDetailsActivity.markFrame;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import cn.sollelor.fenbeiyi.R;
import cn.sollelor.fenbeiyi.data.RecordInfo;
import cn.sollelor.fenbeiyi.database.RecordDao;
import cn.sollelor.fenbeiyi.utils.DateUtil;
import cn.sollelor.fenbeiyi.utils.PermissionUtils;
import cn.sollelor.fenbeiyi.view.MeterView;
import cn.sollelor.fenbeiyi.widget.popup.PermissionDesPopup;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import media.MediaHelper;

public class RecordShareActivity extends AppCompatActivity {

    /**
     * Checked through PermissionUtils before saving to the album, and requested with request code
     * 1 when missing.
     */
    public final String[] STORAGE_PERMISSIONS = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Set only by the ad load callback, so it stays null when loading fails, because onError does
     * nothing.
     */
    public TTFullScreenVideoAd fullScreenAd;
    public File shareFile;
    /**
     * Relative to the cache directory and ending in a slash, so frame and video paths are built by
     * plain concatenation; stays null, like shareFile, when onCreate stops on a bad id or a
     * missing record.
     */
    public String shareDir;
    public MediaHelper mediaHelper;
    public RecordInfo record;
    /**
     * Both are -1 when the intent lacks the extra; targetType 0 means save to the album, and any
     * other value means system share.
     */
    public int recordId, targetType;
    public ProgressBar progressBar;
    public TextView progressText;
    public ImageView coverImage;
    public LineChart lineChart;
    public XAxis xAxis;
    public static final int INITIAL_VALUE = 0;
    public LinearLayout chartContainer, shareButton;
    public MeterView meterView;
    /**
     * Volatile because the encoding thread writes it while the UI thread reads it in finish(),
     * export() and saveFrames.
     */
    public volatile ExportState status = ExportState.WAIT;

    public final void saveToAlbum() {
        File sharePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        // The name uses a timestamp in whole seconds, so two saves within the same second share a
        // name and the later copy overwrites the earlier one through REPLACE_EXISTING.
        String filename = "k5fby/k5fby_" + (System.currentTimeMillis() / 1000) + ".mp4";
        File saveFile = new File(sharePath, filename);
        try {
            if (!saveFile.getParentFile().exists()) {
                // mkdirs creates the k5fby folder and any missing parents in one call.
                saveFile.getParentFile().mkdirs();
            }
            Files.copy(shareFile.toPath(), saveFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // Registers the copy with the media scanner so gallery apps list it without a later
            // rescan.
            MediaScannerConnection.scanFile(this, new String[]{saveFile.getAbsolutePath()}, null, null);
            status = ExportState.FINISH;
            // postStatus goes through runOnUiThread, so it works whichever thread calls this method.
            postStatus(ExportState.FINISH, "已保存到 /" + Environment.DIRECTORY_MOVIES + "/k5fby 文件夹");
        } catch (Exception e) {
            status = ExportState.ERROR;
            postStatus(ExportState.ERROR, "保存到相册失败");
            e.printStackTrace();
        }
    }

    /**
     * Expects the image/ directory to exist already; saveFrames creates it at index 0. Frames are
     * written as JPEG at quality 80.
     */
    public final void saveFrame(int index, Bitmap bitmap) {
        File file = new File(this.getCacheDir(), shareDir + "image/frame_" + index + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        } catch (IOException e) {
            status = ExportState.ERROR;
            postStatus(ExportState.ERROR, "缓存写入失败！");
            // The rethrow lets saveFrames stop its loop; status and the message are already set
            // here, so the caller only returns.
            throw new RuntimeException(e);
        }
    }

    // 在封面上显示状态文字（任意线程可调用），只有 WAIT 时显示进度条
    private void postStatus(ExportState state, String msg) {
        runOnUiThread(() -> {
            // The state argument only chooses the progress bar's visibility and never writes the
            // status field, so callers assign status themselves first.
            progressBar.setVisibility(state == ExportState.WAIT ? View.VISIBLE : View.GONE);
            progressText.setText(msg);
        });
    }

    /**
     * 生成第 index 帧：仪表盘与图表标线显示该帧分贝，分享卡片画成图片保存后 post 下一帧（取消时在此关闭）；
     * 全部保存后在后台线程合成视频。
     */
    private void saveFrames(int index) {
        // Checked at the start of every step, so a cancel confirmed in the dialog takes effect
        // when the next posted frame runs, not at the moment of the click.
        if (status == ExportState.CANCELLING) {
            // ERROR 让 finish() 直接关闭页面
            status = ExportState.ERROR;
            finish();
            return;
        }
        String[] frames = record.db_frame;
        // Any other state, such as ERROR after a failed frame write, ends the loop without a
        // message here.
        if (status != ExportState.WAIT) {
            return;
        }
        if (index < frames.length) {
            if (index == 0) {
                new File(getCacheDir(), shareDir + "image/").mkdirs();
            }
            try {
                // An unparseable frame string leaves the meter at its previous value, but the
                // frame is still rendered and saved.
                meterView.setValue(Integer.parseInt(frames[index]));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            // markFrame receives the x axis, the record and this index; the invalidate that
            // follows makes the container draw below reflect the change.
            markFrame(this, xAxis, record, index);
            lineChart.invalidate();
            // 未完成布局时宽高为 0，用最小尺寸
            Bitmap bitmap = Bitmap.createBitmap(Math.max(chartContainer.getWidth(), 320),
                    Math.max(chartContainer.getHeight(), 480), Bitmap.Config.ARGB_8888);
            // Draws the whole container, including the meter, chart and text, into the off-screen
            // bitmap. For example, a 0×0 container yields a 320×480 bitmap.
            chartContainer.draw(new Canvas(bitmap));
            try {
                saveFrame(index, bitmap);
            } catch (RuntimeException e) {
                return;
            }
            postStatus(status, "生成中 " + (index + 1) + "/" + frames.length);
            // Posting instead of recursing returns control to the UI thread between frames. This
            // lets views redraw and dialog clicks run, and it keeps the stack from growing with
            // the frame count.
            chartContainer.post(() -> saveFrames(index + 1));
            return;
        }
        postStatus(status, "合成视频中…");
        // Paths follow the same pattern as saveFrame, in index order, so the video plays the
        // frames in recorded order.
        File[] files = new File[frames.length];
        for (int i = 0; i < files.length; i++) {
            files[i] = new File(getCacheDir(), shareDir + "image/frame_" + i + ".jpg");
        }
        // 两帧一秒，与记录的 500ms 间隔一致
        mediaHelper = new MediaHelper(2);
        // Encoding runs off the UI thread. Status stays WAIT meanwhile, so finish() still asks for
        // confirmation during this phase.
        new Thread(() -> {
            try {
                mediaHelper.encode(files, shareFile);
            } catch (Exception e) {
                e.printStackTrace();
                status = ExportState.ERROR;
                postStatus(status, "视频生成失败！");
                // After an encoding failure the page stays open; ERROR lets the return button
                // close it.
                return;
            }
            runOnUiThread(() -> {
                // A cancel confirmed during encoding is acted on only here, after encoding
                // completes; the finished video is deleted before closing.
                if (status == ExportState.CANCELLING) {
                    shareFile.delete();
                    status = ExportState.ERROR;
                    finish();
                    return;
                }
                // The first cached frame becomes the cover image once the video is ready.
                coverImage.setImageBitmap(BitmapFactory.decodeFile(files[0].getPath()));
                status = ExportState.FINISH;
                postStatus(status, "视频已生成");
            });
        }).start();
    }

    // 导出按钮：target 0 保存到相册（先检查存储权限），其余目标调用系统分享
    private void export() {
        // Any state other than FINISH only shows the toast.
        if (status != ExportState.FINISH) {
            Toast.makeText(this, "视频生成中，请稍候", Toast.LENGTH_SHORT).show();
        } else if (targetType != 0) {
            share();
        } else if (PermissionUtils.hasPermissions(this, STORAGE_PERMISSIONS)) {
            saveToAlbum();
        } else {
            PermissionDesPopup.show(this, PermissionDesPopup.TYPE_STORAGE);
            // The callback does not check request code 1; it queries the permission again instead.
            ActivityCompat.requestPermissions(this, STORAGE_PERMISSIONS, 1);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_share);

        //返回按钮
        View returnBt = findViewById(R.id.returnButton);
        // Goes through the overridden finish(), so during generation the button asks for
        // confirmation instead of closing.
        returnBt.setOnClickListener(v -> finish());

        //封面及进度显示
        coverImage = findViewById(R.id.coverImage);
        progressBar = findViewById(R.id.coverProgress);
        progressText = findViewById(R.id.coverText);

        Intent intent = getIntent();

        //获取intent携带的参数
        recordId = intent.getIntExtra("recordId", -1);
        targetType = intent.getIntExtra("target", -1);

        //显示目标名称
        TextView target = findViewById(R.id.activityName);
        target.setText(intent.getStringExtra("targetName"));

        //如果id或type出现错误，提示错误
        if (recordId == -1 || targetType == -1) {
            // Returning here skips the chart setup, the frame loop and the export listener; ERROR
            // lets the return button close the page.
            status = ExportState.ERROR;
            postStatus(status, "记录不存在或目标错误！");
            return;
        }

        //查询记录
        RecordDao recordDao = new RecordDao(this);
        record = recordDao.getRecord(recordId);
        if (record == null) {
            status = ExportState.ERROR;
            postStatus(status, "记录不存在或目标错误！");
            return;
        }
        // Keying the folder by record id keeps frames and videos of different records apart in the
        // cache.
        shareDir = "record_share/" + recordId + "/";
        shareFile = new File(this.getCacheDir(), shareDir + "k5fby_share.mp4");

        //图表容器
        chartContainer = findViewById(R.id.shareItemChart);
        //仪表盘
        meterView = findViewById(R.id.shareItemMeter);

        //显示分贝统计信息
        TextView max = findViewById(R.id.maxDecibel);
        max.setText(String.valueOf(record.dB_max));
        TextView min = findViewById(R.id.minDecibel);
        min.setText(String.valueOf(record.dB_min));
        TextView avg = findViewById(R.id.avgDecibel);
        avg.setText(String.valueOf(record.dB_avg));
        TextView note = findViewById(R.id.activityNote);
        if (record.note == null || record.note.isEmpty()) {
            note.setVisibility(View.GONE);
        } else {
            note.setText(record.note);
        }
        //日期格式限制，例如：2025-01-12 15:22:41
        TextView datetime = findViewById(R.id.activityTime);
        // time is taken as milliseconds since the epoch.
        Date date = new Date(record.time);
        // Formats with the device's default locale and time zone.
        datetime.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date));
        //时长显示
        TextView time = findViewById(R.id.measureTime);
        time.setText(DateUtil.secondFormat(record.duration));

        //设置线状图样式

        lineChart = findViewById(R.id.shareItemLineChart);



        lineChart.setDrawGridBackground(false);
        lineChart.setTouchEnabled(false);
        lineChart.setDragEnabled(false);
        lineChart.setScaleEnabled(false);
        lineChart.getLegend().setEnabled(false);
        lineChart.getDescription().setEnabled(false);

        xAxis = lineChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextColor(ContextCompat.getColor(this, R.color.text_main));
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(false);
        // Asks for one label per second of duration; passing false lets the chart adjust the count
        // instead of forcing it.
        xAxis.setLabelCount(record.duration, false);
        xAxis.setValueFormatter(new HalfValueFormatter());

        YAxis leftYAxis = lineChart.getAxisLeft();
        leftYAxis.setTextColor(ContextCompat.getColor(this, R.color.text_main));
        leftYAxis.setDrawAxisLine(false);
        //Y轴上限至少为100，最大分贝超过100时取最大分贝
        float maxVal = record.dB_max > 100 ? record.dB_max : 100;
        leftYAxis.setAxisMaximum(maxVal);
        leftYAxis.setGridColor(ContextCompat.getColor(this, R.color.dividing_line));
        leftYAxis.setAxisLineWidth(1f);

        lineChart.getAxisRight().setEnabled(false);

        //线状图的数据内容
        ArrayList<ILineDataSet> dataSets = new ArrayList<>();

        ArrayList<Entry> entries = new ArrayList<>();
        for (int i = 0; i < record.db_frame.length; i++) {
            try {
                // x is always the frame index i, so a frame that fails to parse leaves a gap
                // instead of shifting later points left.
                entries.add(new Entry(i, Integer.parseInt(record.db_frame[i])));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        LineDataSet dataSet = new LineDataSet(entries, "dB");
        dataSet.setDrawCircles(false);
        dataSet.setDrawValues(false);
        dataSet.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
        dataSet.setDrawFilled(true);
        int[] gradientColor = new int[]{
                0xFF009AD6, 0xFF3CDF5F, 0xFFCDD513, 0xFFFF4639, 0xFF26282C
        };
        // BOTTOM_TOP puts the first color at the bottom of the fill and the last color at the top.
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, gradientColor);
        dataSet.setFillDrawable(drawable);

        dataSets.add(dataSet);

        LineData lineData = new LineData(dataSets);
        lineChart.setData(lineData);

        //刷新图表，1秒后执行回调
        lineChart.invalidate();
        // Starts the first frame a second after invalidate, giving the chart time to draw first.
        lineChart.postDelayed(() -> saveFrames(0), 1000);

        shareButton = findViewById(R.id.buttonExportVideo);
        shareButton.setOnClickListener(v -> export());
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId("YOUR_AD_CODE_ID") //广告位id
                .setOrientation(1)
                .setMediationAdSlot(new MediationAdSlot.Builder()
                        .setMuted(true)
                        .build()
                )
                .build();
        //加载全屏视频广告
        TTAdNative adNative = TTAdSdk.getAdManager().createAdNative(this);
        // The ad loads alongside generation; a loaded ad is kept in fullScreenAd.
        adNative.loadFullScreenVideoAd(adSlot, new TTAdNative.FullScreenVideoAdListener() {
            @Override
            public void onError(int code, String message) {
            }

            @Override
            public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
                fullScreenAd = ad;
            }

            @Override
            public void onFullScreenVideoCached() {
            }

            @Override
            public void onFullScreenVideoCached(TTFullScreenVideoAd ad) {
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Closes the explanation popup that export() showed before the request.
        PermissionDesPopup.close();

        //请求完成后需要再次判断权限
        if (PermissionUtils.hasPermissions(this, STORAGE_PERMISSIONS)) {
            saveToAlbum();
            return;
        }

        status = ExportState.ERROR;
        postStatus(status, "未授权存储权限！");
    }

    public final void share() {
        try {
            // The authority must match the FileProvider declared for the package; getUriForFile
            // throws IllegalArgumentException when the file lies outside its configured paths,
            // which the catch below handles.
            Uri videoUri = FileProvider.getUriForFile(this,
                    this.getPackageName() + ".fileprovider", shareFile);
            Intent intent = new Intent(Intent.ACTION_SEND);
            // The read grant lets the receiving app open the cache-stored video through the
            // content URI.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_STREAM, videoUri);
            intent.setType("video/mp4"); // 设置分享的类型为视频
            startActivity(Intent.createChooser(intent, "分享到")); // 弹出分享对话框
        } catch (IllegalArgumentException e) {
            runOnUiThread(() -> Toast.makeText(this, "调用分享失败！", Toast.LENGTH_SHORT).show());
            Log.e("RecordShareActivity", "executeShare: 调用分享失败！");
            e.printStackTrace();
        }
    }

    @Override
    public void finish() {
        // 执行生成状态则提示再次确定
        if (status == ExportState.WAIT) {
            // 显示对话框
            new AlertDialog.Builder(this)
                    .setTitle("取消")
                    .setMessage("确定要取消吗？")
                    .setNegativeButton("继续生成", null)
                    .setPositiveButton("取消生成", (dialog, which) -> status = ExportState.CANCELLING)
                    .show();
        } else if (status == ExportState.FINISH || status == ExportState.ERROR) {
            // CANCELLING matches neither branch, so further close attempts are ignored until the
            // frame loop or the encoding thread turns it into ERROR.
            super.finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only an ad that finished loading has a mediation manager to release.
        if (fullScreenAd != null && fullScreenAd.getMediationManager() != null) {
            fullScreenAd.getMediationManager().destroy();
        }
    }

    /**
     * Generation starts in WAIT. It leaves WAIT for FINISH when the video is ready or saved, for
     * ERROR on any failure, or for CANCELLING after the dialog is confirmed; CANCELLING is always
     * turned into ERROR just before the page closes.
     */
    public enum ExportState {
        WAIT, // 等待中
        CANCELLING, // 取消中
        FINISH, // 完成
        ERROR, // 出错
    }

    /**
     * 为x轴标签进行转换
     */
    public class HalfValueFormatter extends ValueFormatter {
        @Override
        public String getFormattedValue(float value) {
            // 仅显示大于 0 的数值的一半
            if (value > 0) {
                // x values are frame indices at two frames per second, so halving gives seconds.
                // For example, 7 becomes "3", while 0 and negative values get no label.
                return (int) (value / 2) + "";
            }
            return "";
        }
    }
}
