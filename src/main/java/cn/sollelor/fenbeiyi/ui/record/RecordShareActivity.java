package cn.sollelor.fenbeiyi.ui.record;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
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

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.processing.d_2;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import b1.f_2;

import cn.sollelor.fenbeiyi.R;
import cn.sollelor.fenbeiyi.view.MeterView;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot;
import com.github.mikephil.charting.charts.LineChart;

import common.CommonUtils;

import database.RecordDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import listener.DialogClickListener;
import listener.FullScreenAdListener;
import listener.RecordShareClickListener;
import listener.RecordShareRunnable;

import media.MediaHelper;

import model.Record;

import permission.PermissionNotice;

import s0.h_2;

import t0.g_2;

import util.TimeFormat;

import x0.e_2;

public class RecordShareActivity extends AppCompatActivity {

    public final String[] STORAGE_PERMISSIONS = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    public TTFullScreenVideoAd fullScreenAd;
    public File shareFile;
    public String shareDir;
    public MediaHelper mediaHelper;
    public Record record;
    public int recordId, targetType;
    public ProgressBar progressBar;
    public TextView progressText;
    public ImageView coverImage;
    public LineChart lineChart;
    public h_2 xAxis;
    public static final int INITIAL_VALUE = 0;
    public LinearLayout chartContainer, shareButton;
    public MeterView meterView;
    public ExportState status = ExportState.WAIT;

    public final void saveToAlbum() {
        File sharePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        // The name uses whole seconds, e.g. 1700000000123 ms gives k5fby_1700000000.mp4, so two
        // saves within the same second resolve to the same file.
        String filename = "k5fby/k5fby_" + (System.currentTimeMillis() / 1000) + ".mp4";
        File saveFile = new File(sharePath, filename);
        try {
            // Creates the k5fby subfolder on first save; a failure here or in the copy ends in the
            // ERROR branch below.
            if (!saveFile.getParentFile().exists()) {
                saveFile.getParentFile().mkdirs();
            }
            TimeFormat.copyFile(shareFile, saveFile);
            // Scanning registers the copy with the media store so it shows up in the gallery.
            MediaScannerConnection.scanFile(this, new String[]{saveFile.getAbsolutePath()}, null, null);
            // Set before posting so that finish() accepts the close once the message is shown.
            status = ExportState.FINISH;
            // Posted through runOnUiThread so the update works whichever thread calls this method.
            runOnUiThread(new d_2(this, ExportState.FINISH, "已保存到 /" + Environment.DIRECTORY_MOVIES + "/k5fby 文件夹", 5));
        } catch (Exception e) {
            status = ExportState.ERROR;
            runOnUiThread(new d_2(this, ExportState.ERROR, "保存到相册失败", 5));
            e.printStackTrace();
        }
    }

    /**
     * Writes JPEG at quality 80 into the per-record image folder, which must already exist. On
     * failure it marks ERROR and rethrows, which stops the caller's loop.
     */
    public final void saveFrame(int index, Bitmap bitmap) {
        File file = new File(this.getCacheDir(), shareDir + "image/frame_" + index + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        } catch (IOException e) {
            status = ExportState.ERROR;
            runOnUiThread(new d_2(this, ExportState.ERROR, "缓存写入失败！", 5));
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_share);

        //返回按钮
        View returnBt = findViewById(R.id.returnButton);
        returnBt.setOnClickListener(new RecordShareClickListener(this, 0));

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
            // ERROR lets finish() close the screen instead of asking for confirmation.
            status = ExportState.ERROR;
            CommonUtils.postStatus(this,status,"记录不存在或目标错误！",5);
            return;
        }

        //查询记录
        RecordDatabase database = new RecordDatabase(this, 0);
        record = database.queryRecord(recordId);
        if (record == null) {
            status = ExportState.ERROR;
            CommonUtils.postStatus(this,status,"记录不存在或目标错误！",5);
            return;
        }
        // Each record gets its own cache folder, e.g. id 42 gives record_share/42/, and the video
        // goes to record_share/42/k5fby_share.mp4.
        shareDir = "record_share/" + recordId + "/";
        shareFile = new File(this.getCacheDir(), shareDir + "k5fby_share.mp4");

        //图表容器
        chartContainer = findViewById(R.id.shareItemChart);
        //仪表盘
        meterView = findViewById(R.id.shareItemMeter);

        //显示分贝统计信息
        TextView max = findViewById(R.id.maxDecibel);
        max.setText(String.valueOf(record.maxDecibel));
        TextView min = findViewById(R.id.minDecibel);
        min.setText(String.valueOf(record.minDecibel));
        TextView avg = findViewById(R.id.avgDecibel);
        avg.setText(String.valueOf(record.avgDecibel));
        TextView note = findViewById(R.id.activityNote);
        // The note view is hidden when the note is null or empty.
        if (record.note == null || record.note.isEmpty()) {
            note.setVisibility(View.GONE);
        } else {
            note.setText(record.note);
        }
        //日期格式限制，例如：2025-01-12 15:22:41
        TextView datetime = findViewById(R.id.activityTime);
        // createTime is taken as milliseconds since the epoch.
        Date date = new Date(record.createTime);
        datetime.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date));
        //时长显示
        TextView time = findViewById(R.id.measureTime);
        time.setText(TimeFormat.formatDuration(record.duration));

        //设置线状图样式

        lineChart = findViewById(R.id.shareItemLineChart);



        lineChart.setDrawGridBackground(false);
        // The chart is only rendered for export, so all interaction is turned off.
        lineChart.setTouchEnabled(false);
        lineChart.setDragEnabled(false);
        lineChart.setScaleEnabled(false);
        lineChart.getLegend().a = false;
        lineChart.getDescription().a = false;

        xAxis = lineChart.getXAxis();
        xAxis.C = 2;
        xAxis.e = ContextCompat.getColor(this, R.color.textColor);
        s0.a_2 xAxisBase = xAxis;
        xAxisBase.q = false;
        xAxisBase.r = false;
        xAxisBase.f(record.duration, false);
        xAxis.f = new HalfValueFormatter();

        s0.i_2 leftYAxis = lineChart.getAxisLeft();
        leftYAxis.e = ContextCompat.getColor(this, R.color.textColor);
        leftYAxis.r = false;
        //Y轴上限至少为100
        float maxVal = record.avgDecibel > 100 ? record.avgDecibel : 100;
        leftYAxis.x = true;
        leftYAxis.y = maxVal;
        leftYAxis.A = Math.abs(maxVal - leftYAxis.z);
        leftYAxis.g = ContextCompat.getColor(this, R.color.gridLineColor);
        leftYAxis.j = f_2.d(1f);

        lineChart.getAxisRight().a = false;

        //平均分贝的个位数
        int avgDigital = record.avgDecibel % 10;

        //线状图的数据内容
        ArrayList<e_2> dataSets = new ArrayList<>();

        ArrayList<t0.f_2> entries = new ArrayList<>();
        // A value that fails to parse is skipped, but later entries still use their own index i,
        // so the line has a gap there rather than shifting left.
        for (int i = 0; i < record.decibelValues.length; i++) {
            try {
                entries.add(new t0.f_2(i, Integer.parseInt(record.decibelValues[i])));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        t0.h_2 dataSet = new t0.h_2(entries, "dB");
        dataSet.J = false;
        dataSet.j = false;
        dataSet.C = 4;
        dataSet.B = true;
        int[] gradientColor = new int[]{
                0xFF009AD6, 0xFF3CDF5F, 0xFFCDD513, 0xFFFF4639, 0xFF26282C
        };
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, gradientColor);
        dataSet.y = drawable;

        dataSets.add(dataSet);

        g_2 lineData = new g_2(dataSets);
        lineChart.setData(lineData);

        //刷新图表，1秒后执行回调
        lineChart.invalidate();
        // Runs step 1 a second after invalidate, giving the chart time to draw first.
        lineChart.postDelayed(new RecordShareRunnable(this, 1), 1000);

        shareButton = findViewById(R.id.buttonExportVideo);
        shareButton.setOnClickListener(new RecordShareClickListener(this, 1));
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
        // The ad loads alongside generation; the listener receives this activity.
        adNative.loadFullScreenVideoAd(adSlot, new FullScreenAdListener(this));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionNotice.dismiss();

        //请求完成后需要再次判断权限
        if (TimeFormat.hasPermissions(this, STORAGE_PERMISSIONS)) {
            saveToAlbum();
            return;
        }

        status = ExportState.ERROR;
        CommonUtils.postStatus(this, status, "未授权存储权限！", 5);
    }

    public final void share() {
        try {
            // The authority must equal the package name plus ".fileprovider"; a file outside the
            // provider's paths throws IllegalArgumentException.
            Uri videoUri = FileProvider.getUriForFile(this,
                    this.getPackageName() + ".fileprovider", shareFile);
            Intent intent = new Intent(Intent.ACTION_SEND);
            // Lets the receiving app read the cached video through the content URI.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_STREAM, videoUri);
            intent.setType("video/mp4"); // 设置分享的类型为视频
            startActivity(Intent.createChooser(intent, "分享到")); // 弹出分享对话框
        } catch (IllegalArgumentException e) {
            runOnUiThread(new RecordShareRunnable(this, 0));
            Log.e("RecordShareActivity", "executeShare: 调用分享失败！");
            e.printStackTrace();
        }
    }

    /**
     * Only FINISH and ERROR let the activity close. WAIT asks for confirmation first, and
     * CANCELLING ignores the request entirely, so every exit path must set one of the closing
     * states before calling finish().
     */
    @Override
    public void finish() {
        // 执行生成状态则提示再次确定
        if (status == ExportState.WAIT) {
            // 显示对话框
            new AlertDialog.Builder(this)
                    .setTitle("取消")
                    .setMessage("确定要取消吗？")
                    .setNegativeButton("继续生成", null)
                    .setPositiveButton("取消生成", new DialogClickListener(this, 2))
                    .show();
        } else if (status == ExportState.FINISH || status == ExportState.ERROR) {
            super.finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The ad may never have loaded, so both references are checked before destroying.
        if (fullScreenAd != null && fullScreenAd.getMediationManager() != null) {
            fullScreenAd.getMediationManager().destroy();
        }
    }

    public enum ExportState {
        WAIT, // 等待中
        CANCELLING, // 取消中
        FINISH, // 完成
        ERROR, // 出错
    }

    /**
     * 为x轴标签进行转换
     */
    public class HalfValueFormatter extends u0.d_2 {
        @Override
        public String a(float value) {
            // 仅显示大于 0 的数值的一半
            if (value > 0) {
                // Labels show half the axis value, cut down to an int, so 7 becomes "3" and 8
                // becomes "4"; 0 and negatives get an empty label.
                return CommonUtils.appendInt(new StringBuilder(), (int) (value / 2), "");
            }
            return "";
        }
    }
}
