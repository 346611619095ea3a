/*
 * Shows a back-camera preview with live sound-level readings and an optional place name, and saves
 * a framed snapshot for a browse screen. Startup waits for microphone and camera permission. Once
 * both are held, the camera preview is bound and a Recorder is polled every 500 ms to fill the dB
 * labels. The location toggle takes a single GPS fix and sends its coordinates to a geocoder on a
 * worker thread, and the answer is posted back to the UI. Capture draws the whole preview
 * container, watermark included, into a bitmap. It writes that bitmap to the app-private file
 * camera.jpg and opens CameraBrowseActivity, which reads the same file.
 */
package cn.sollelor.fenbeiyi.ui.camera;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.sollelor.fenbeiyi.R;
import cn.sollelor.fenbeiyi.Recorder;
import cn.sollelor.fenbeiyi.database.SettingsDao;
import cn.sollelor.fenbeiyi.utils.PermissionUtils;
import cn.sollelor.fenbeiyi.widget.popup.PermissionDesPopup;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

public class CameraActivity extends AppCompatActivity {

    /**
     * Request codes that onRequestPermissionsResult uses to tell the startup permission chain
     * apart from the location toggle.
     */
    private static final int RECORD_CODE_PERMISSION_MUST = 10001;
    private static final int RECORD_CODE_PERMISSION_LOCATION = 10002;

    /**
     * Both are required: denying either one closes the activity.
     */
    private final String[] mMustPerms = new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};
    private final String[] mLocationPerms = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    private SettingsDao mSettingsDao;

    private PreviewView mCameraView;//照片预览框
    private RelativeLayout mCameraWrap;//照片内容框
    private RelativeLayout mCameraRoot;//主预览框父容器
    private ImageView mCameraScreenshot;//拍照预览框

    private ImageView mTopLocation;//头部位置按钮
    private TextView mTopRatio;//头部比例按钮
    private TextView mTvLocation;//位置地址
    private LinearLayout mAppWatermark;//应用水印

    /**
     * Index into mPhotoRatios of the ratio now applied. The ratio button advances it and wraps
     * back to 0 after the last entry.
     */
    private int mCurrentRatio = 0;
    private PhotoRatio[] mPhotoRatios;

    // 位置管理器
    private LocationManager mLocationManager;
    private LocationListener mLocationListener;

    //声音方面
    private TextView mTvDbCurrent;
    private TextView mTvDbMax;
    private TextView mTvDbAvg;
    private TextView mTvDbMin;

    /**
     * Calibration offset, read once from settings and passed to each Recorder created in
     * startDetect.
     */
    private int mCalValue;

    //记录声音
    private Recorder mRecorder;

    //启动不断监听声音
    private Runnable mUpdateMicStatusTimer;
    /**
     * Main-thread handler that runs mUpdateMicStatusTimer. The runnable reposts itself, so
     * removing its callbacks in onDestroy is what ends the polling.
     */
    private final Handler mHandler = new Handler();

    /**
     * Static and shared by every instance, so capture draws into it only while holding its lock
     * and detaches the target bitmap afterwards.
     */
    private static final Canvas mCanvas = new Canvas();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        mSettingsDao = new SettingsDao(this);

        //find view
        mCameraWrap = findViewById(R.id.camera_wrap);
        mCameraScreenshot = findViewById(R.id.camera_screenshot);
        mAppWatermark = findViewById(R.id.app_watermark);
        getWindow().setNavigationBarColor(getResources().getColor(R.color.themes));

        mCameraRoot = findViewById(R.id.camera_root);
        // Each ratio is width divided by height, so the preview height is width / ratio. The entry
        // with ratio 0 fills the root container instead.
        mPhotoRatios = new PhotoRatio[]{new PhotoRatio(3 / (double) 4, "3:4"), new PhotoRatio(9 / (double) 16, "9:16"), new PhotoRatio(1, "1:1"), new PhotoRatio(0, "全屏")};
        //头部点击返回
        findViewById(R.id.top_back).setOnClickListener(view -> finish());
        //照片比例
        mTopRatio = findViewById(R.id.top_ratio);
        mTopRatio.setOnClickListener(view -> {
            // Cycles 0, 1, 2, 3, 0: at index 3 (length 4 minus 1) it goes back to 0.
            mCurrentRatio = mCurrentRatio >= mPhotoRatios.length - 1 ? 0 : mCurrentRatio + 1;
            setPhotoRatio(mPhotoRatios[mCurrentRatio]);
        });
        mCameraView = findViewById(R.id.camera_view);
        // Posted so that the view has been laid out first. Before layout getWidth is 0, and the
        // computed height would also be 0.
        mCameraView.post(() -> setPhotoRatio(mPhotoRatios[mCurrentRatio]));
        //头部位置按钮，位置地址
        mTopLocation = findViewById(R.id.top_location);
        mTvLocation = findViewById(R.id.location);
        mTopLocation.setOnClickListener(view -> {//点击按钮启用位置
            // The label's visibility is the toggle state. Visible means location is on, so a tap
            // turns it off and stores that in settings.
            if (mTvLocation.getVisibility() == View.VISIBLE) {
                mSettingsDao.setCameraLocation(false);
                mTopLocation.setImageResource(R.drawable.ic_location_off);
                mTvLocation.setVisibility(View.GONE);
            } else {
                if (PermissionUtils.hasPermissions(this, mLocationPerms)) {
                    startLocation();
                } else {
                    // Without permission the explanation popup is shown. startLocation then runs
                    // later from checkPermissionsLoc if the grant arrives.
                    PermissionDesPopup.show(this, PermissionDesPopup.TYPE_LOCATION);
                    ActivityCompat.requestPermissions(this, mLocationPerms, RECORD_CODE_PERMISSION_LOCATION);
                }
            }
        });
        //拍照按钮
        findViewById(R.id.capture).setOnClickListener(view -> capture());

        // Deferred until after the first layout pass, so the permission requests and camera start
        // happen once the views are attached.
        mTopLocation.post(this::checkMustPermissions);

    }

    //Activity被重新显示在屏幕前触发此方法
    @Override
    protected void onResume() {
        super.onResume();
        // Null until startDetect has run with permissions granted, so resuming before that does
        // nothing.
        if (mRecorder != null) mRecorder.startRecord(null);
    }

    //另一个Activity覆盖本Activity时触发此方法
    @Override
    protected void onPause() {
        super.onPause();
        if (mRecorder != null) mRecorder.stopRecord();
    }

    //Activity被销毁之前触发此方法
    @Override
    protected void onDestroy() {
        super.onDestroy();
        //消除更新 防止内存泄漏
        if (mLocationManager != null) mLocationManager.removeUpdates(mLocationListener);
        // Stops the self-reposting dB refresh, whose runnable holds references to the views and
        // the recorder.
        mHandler.removeCallbacks(mUpdateMicStatusTimer);
    }


    private void checkMustPermissions() {
        // When a permission is missing, only the first missing one is requested. A grant calls
        // this method again, which then requests the next one or starts the camera and detection.
        if (PermissionUtils.hasPermissions(this, mMustPerms)) {//如果有必须权限
            initCamera();
            startDetect();
        } else {
            for (String perm : mMustPerms) {
                if (!PermissionUtils.hasPermissions(this, perm)) {
                    PermissionDesPopup.show(this, perm);
                    ActivityCompat.requestPermissions(this, new String[]{perm}, RECORD_CODE_PERMISSION_MUST);
                    break;
                }
            }
        }
    }

    private void initCamera() {
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(this);
        // The listener runs on the main executor once the provider is ready. Binding to this
        // activity's lifecycle lets CameraX open and close the back camera along with it. A failed
        // or interrupted future leaves the preview blank.
        cameraProviderFuture.addListener(() -> {
            try {
                ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
                Preview preview = new Preview.Builder().build();
                CameraSelector cameraSelector = new CameraSelector.Builder().requireLensFacing(CameraSelector.LENS_FACING_BACK).build();
                preview.setSurfaceProvider(mCameraView.getSurfaceProvider());
                cameraProvider.bindToLifecycle(this, cameraSelector, preview);
            } catch (ExecutionException | InterruptedException e) {
            }
        }, ContextCompat.getMainExecutor(this));
    }

    private void startDetect() {
        // Location is restored only if the user left it on last time and both location permissions
        // are still held.
        if (mSettingsDao.getCameraLocation() && PermissionUtils.hasPermissions(this, mLocationPerms))
            startLocation();
        // Views and the refresh runnable are set up on the first call only. Later calls reuse them
        // but still create a new Recorder.
        if (mTvDbCurrent == null) {
            mCalValue = mSettingsDao.getCalValue();//获取校准的分贝值
            mTvDbCurrent = findViewById(R.id.db_current);
            mTvDbMax = findViewById(R.id.db_max);
            mTvDbAvg = findViewById(R.id.db_avg);
            mTvDbMin = findViewById(R.id.db_min);
            //定时刷新分贝
            mUpdateMicStatusTimer = () -> {
                if (mRecorder != null) {
                    mTvDbCurrent.setText(String.valueOf(mRecorder.getdB()));
                    mTvDbMax.setText("最大: " + mRecorder.getDb_max());
                    mTvDbAvg.setText("平均: " + mRecorder.getDb_avg());
                    mTvDbMin.setText("最小: " + mRecorder.getDb_min());
                    // Reschedules itself every 500 ms. It stops once mRecorder is null or its
                    // callbacks are removed.
                    mHandler.postDelayed(mUpdateMicStatusTimer, 500);
                }
            };
        }
        //创建录音器
        mRecorder = new Recorder(this);
        mRecorder.setCalValue(mCalValue);//设置校准
        // Polling and keep-screen-on start only if recording actually began.
        if (mRecorder.startRecord(null)) {//启动
            //监听声音
            mHandler.postDelayed(mUpdateMicStatusTimer, 500);
            //屏幕常亮
            mTvDbCurrent.setKeepScreenOn(true);
        }
    }

    //设置主预览比例
    private void setPhotoRatio(PhotoRatio ratio) {
        int height;//根据宽度计算预览窗高度
        // Example with a 1080 px wide preview: 3:4 gives 1080 / 0.75 = 1440 px, 9:16 gives 1920 px
        // and 1:1 gives 1080 px. Ratio 0 takes the root's height.
        if (ratio.ratio == 0) {
            height = mCameraRoot.getHeight();
        } else {
            height = (int) (mCameraView.getWidth() / ratio.ratio);
        }
        //设置窗口高度
        ViewGroup.LayoutParams layoutParams = mCameraView.getLayoutParams();
        layoutParams.height = height;
        mCameraView.setLayoutParams(layoutParams);
        // The snapshot view gets the same height, so the captured frame lines up with the preview
        // in the drawn output.
        layoutParams = mCameraScreenshot.getLayoutParams();
        layoutParams.height = height;
        mCameraScreenshot.setLayoutParams(layoutParams);
        //设置按钮上方文字
        mTopRatio.setText(ratio.name);
    }

    //拍照获取临时文件路径
    private void capture() {
        // The watermark is visible only for this draw and is hidden again afterwards, so it
        // appears in the saved image but not on screen.
        mAppWatermark.setVisibility(View.VISIBLE);//先显示出水印

        //设置预览图内容
        Bitmap bitmap = mCameraView.getBitmap();
        mCameraScreenshot.setImageBitmap(bitmap);

        //将照片写到文件
        mCameraWrap.clearFocus();
        // The output bitmap matches the wrap's size in pixels, one to one with the on-screen
        // layout at scale 1.
        Bitmap sc = Bitmap.createBitmap(mCameraWrap.getWidth(), mCameraWrap.getHeight(), Bitmap.Config.ARGB_8888);
        synchronized (mCanvas) {
            mCanvas.setBitmap(sc);
            mCanvas.save();
            // Fills white under the view tree, so transparent areas come out white in the JPEG,
            // which has no alpha channel.
            mCanvas.drawColor(Color.WHITE);
            mCanvas.scale(1.0f, 1.0f);
            mCameraWrap.draw(mCanvas);
            mCanvas.restore();
            // Detaching the bitmap means the shared canvas no longer refers to this capture's
            // memory.
            mCanvas.setBitmap(null);
        }

        mAppWatermark.setVisibility(View.INVISIBLE);//隐藏水印
        mCameraScreenshot.setImageBitmap(null);

        try {
            //存储拍照
            FileOutputStream fos = openFileOutput("camera.jpg", MODE_PRIVATE);
            sc.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            fos.flush();
            fos.close();
            // The browse screen opens only after the file is written and closed. On an I/O error
            // it is not opened.
            startActivity(new Intent(this, CameraBrowseActivity.class));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    //定位
    private void startLocation() {
        // Turns the toggle's UI on and persists the choice so startDetect restores it next time,
        // then asks for a fix.
        mTopLocation.setImageResource(R.drawable.ic_location_on);
        mTvLocation.setText("定位中...");
        mTvLocation.setVisibility(View.VISIBLE);
        mSettingsDao.setCameraLocation(true);
        requestLocation();
    }


    //请求定位
    @SuppressLint("MissingPermission")
    private void requestLocation() {
        // 获取位置管理器
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // 创建位置监听器
        mLocationListener = new LocationListener() {
            // 位置发生改变后调用
            @Override
            public void onLocationChanged(Location location) {
                // 开启线程
                new Thread(() -> getPoi(location.getLongitude(), location.getLatitude())).start();
                // 移除更新，只移除自己：再次开启时 mLocationListener 已是新的监听器
                mLocationManager.removeUpdates(this);
            }
        };
        // Uses GPS only, with minimum time and distance 0, so the first fix is delivered as soon
        // as it exists. The listener then unregisters itself and passes the coordinates to getPoi
        // on a new thread, since network calls are not allowed on the main thread.
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListener);
    }

    //获取poi
    private void getPoi(double longitude, double latitude) {
        // Coordinates go into the query as a JSON-like string with single quotes, longitude first,
        // for example {'lon':116.4,'lat':39.9}.
        String postStr = "{'lon':" + longitude + ",'lat':" + latitude + "}";
        try {
            // The base address is read from settings on each call. The request type and key are
            // fixed query parameters.
            URL url = new URL(mSettingsDao.getGeocoderUrl() + "?postStr=" + postStr + "&type=geocode&tk=YOUR_TIANDITU_TOKEN");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            // 返回码
            int responseCode = connection.getResponseCode();
            // Only HTTP 200 is parsed. Any other code, and any exception, including a missing JSON
            // key, shows the failure text.
            if (responseCode == 200) {
                // 获取输入流
                InputStream inputStream = connection.getInputStream();
                // 创建一个字符流缓冲区, 并指定获取字符集, 否则会出现乱码
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                StringBuilder stringBuilder = new StringBuilder();
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    // Lines are rejoined with separators, which JSONObject skips as whitespace.
                    stringBuilder.append(line).append(System.lineSeparator());
                }
                // 关流
                bufferedReader.close();
                inputStreamReader.close();
                inputStream.close();
                // 获取城市名、地址
                JSONObject jsonObject = new JSONObject(stringBuilder.toString());
                // 状态值status为0表示成功
                String status = jsonObject.getString("status");
                // Status is compared as a string. A non-zero status shows the unknown-location
                // text.
                if (status.equals("0")) {
                    JSONObject result = jsonObject.getJSONObject("result");
                    JSONObject addressComponent = result.getJSONObject("addressComponent");
                    String city = addressComponent.getString("city");
                    String poi = addressComponent.getString("poi");
                    String locationStr = city + " · " + poi;
                    // The joined string is only the separator when city and poi are both empty. In
                    // that case the label keeps its earlier text.
                    if (!locationStr.equals(" · ")) {
                        // UI updates go through runOnUiThread because this method runs on the
                        // worker thread.
                        runOnUiThread(() -> mTvLocation.setText(locationStr));
                    }
                } else {
                    runOnUiThread(() -> mTvLocation.setText("未知位置"));
                }
            } else {
                runOnUiThread(() -> mTvLocation.setText("获取位置失败"));
            }
        } catch (Exception e) {
            runOnUiThread(() -> mTvLocation.setText("获取位置失败"));
            e.printStackTrace();
        }
    }

    /**
     * Called after the location permission dialog. If the permission was denied nothing happens,
     * and the toggle stays off.
     */
    private void checkPermissionsLoc() {
        if (PermissionUtils.hasPermissions(this, mLocationPerms)) {//如果有定位权限
            startLocation();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The explanation popup is closed on every result, whichever request produced it.
        PermissionDesPopup.close();
        if (requestCode == RECORD_CODE_PERMISSION_MUST) {
            // One permission is requested per round, so only grantResults[0] is checked. An empty
            // result, as when the request is cancelled, counts as a denial and closes the screen.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkMustPermissions();
            } else {
                finish();
            }
        } else if (requestCode == RECORD_CODE_PERMISSION_LOCATION) {
            checkPermissionsLoc();
        }
    }


    @SuppressWarnings("InnerClassMayBeStatic")
    class PhotoRatio {
        public double ratio;
        public String name;

        public PhotoRatio(double ratio, String name) {
            this.ratio = ratio;
            this.name = name;
        }
    }

}
