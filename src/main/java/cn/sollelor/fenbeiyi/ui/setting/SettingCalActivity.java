/*
 * Runs a calibration screen where a seek bar sets an offset applied to live microphone readings.
 * Seek progress maps to the offset by subtracting 30, and setVal pushes the offset to a running
 * Recorder and places a label and a triangle marker above the thumb. Measurement starts after
 * layout once the record permission is held or granted, and updateDB then polls every 500 ms;
 * onPause stops it and onResume restarts it. Leaving by the back key or the back button asks
 * whether to save, and only the OK choice writes the offset through SettingsDao.
 */
package cn.sollelor.fenbeiyi.ui.setting;

import android.Manifest;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import cn.sollelor.fenbeiyi.R;
import cn.sollelor.fenbeiyi.Recorder;
import cn.sollelor.fenbeiyi.database.SettingsDao;
import cn.sollelor.fenbeiyi.utils.PermissionUtils;
import cn.sollelor.fenbeiyi.utils.Utils;
import cn.sollelor.fenbeiyi.widget.popup.PermissionDesPopup;

public class SettingCalActivity extends AppCompatActivity {

    /**
     * Calibration offset in dB; the seek bar shows it shifted by 30.
     */
    private int mCalValue;
    private TextView mTvCalVal;
    private TextView mTvCalValTriangle;
    private SeekBar mCalSeek;
    private TextView mCurrentDB;
    /**
     * Pixels per unit of progress across the track, excluding padding; zero until the post in
     * onCreate measures it.
     */
    private double mSeekScaleWidth;
    private int mTriangleOffset;
    private SettingsDao mSettingsDao;
    private final String[] mMustPerms = {Manifest.permission.RECORD_AUDIO};
    private final Handler mHandler = new Handler();
    private Runnable mUpdateMicStatusTimer;
    private Recorder recorder = null;
    private static final int RECORD_AUDIO_PERMISSION_CODE = 10001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_cal);
        getWindow().setNavigationBarColor(getResources().getColor(R.color.themes));

        mSettingsDao = new SettingsDao(this);
        mCalValue = mSettingsDao.getCalValue();
        mCurrentDB = findViewById(R.id.current_db);
        mTvCalVal = findViewById(R.id.cal_val);
        mTvCalValTriangle = findViewById(R.id.cal_val_triangle);

        mCalSeek = findViewById(R.id.cal_seek);
        mCalSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                setVal(progress);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // Runs after layout so the widths are real: for example, a width of 1000 px, paddings of
        // 50 each and a max of 60 give 900 / 60 = 15 px per step.
        mCalSeek.post(() -> {
            mSeekScaleWidth = (mCalSeek.getWidth() - mCalSeek.getPaddingStart() - mCalSeek.getPaddingEnd()) / (double) mCalSeek.getMax();
            mTriangleOffset = Utils.dp2px(this, 14);
            // A stored offset of -5 becomes progress 25.
            mCalSeek.setProgress(mCalValue + 30);
            // setProgress calls the listener only when the progress changes, so setVal is also
            // called directly.
            setVal(mCalValue + 30);
        });

        // Posted, so the permission request or the recording begins once the view is laid out.
        mCurrentDB.post(() -> {
            if (PermissionUtils.hasPermissions(this, mMustPerms)) {
                startRecord();
            } else {
                PermissionDesPopup.show(this, Manifest.permission.RECORD_AUDIO);
                ActivityCompat.requestPermissions(this, mMustPerms, RECORD_AUDIO_PERMISSION_CODE);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The recorder is stopped but not set to null, so onResume starts a new one.
        if (recorder != null) recorder.stopRecord();
        mHandler.removeCallbacks(mUpdateMicStatusTimer);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A recorder exists only after a start was attempted, so a screen still waiting for
        // permission does not start one here.
        if (recorder != null) startRecord();
    }

    public void onClickBack(View view) {
        saveDialog();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            // The back key is consumed; the dialog decides whether the activity finishes.
            saveDialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onClickReset(View view) {
        // Progress 30 maps to an offset of zero.
        mCalSeek.setProgress(30);
        setVal(30);
    }

    // Seek bar progress is the calibration value shifted by 30
    private void setVal(int progress) {
        mCalValue = progress - 30;
        if (recorder != null) recorder.setCalValue(mCalValue);
        String str;
        // Negative values already carry a minus sign; zero and positive values get a plus, so 0
        // shows "+0dB".
        if (mCalValue < 0) {
            str = mCalValue + "dB";
        } else {
            str = "+" + mCalValue + "dB";
        }
        mTvCalVal.setText(str);
        // Thumb position in pixels, e.g. progress 40 at 15 px per step gives 600.
        int lv = (int) (progress * mSeekScaleWidth);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mTvCalVal.getLayoutParams();
        // The label starts 15 dp left of the thumb and is clamped so it neither starts before zero
        // nor runs past the seek bar's right edge.
        params.leftMargin = lv - Utils.dp2px(this, 15);
        if (params.leftMargin < 0) {
            params.leftMargin = 0;
        } else if ((params.leftMargin + mTvCalVal.getWidth()) > mCalSeek.getWidth()) {
            params.leftMargin = mCalSeek.getWidth() - mTvCalVal.getWidth();
        }
        mTvCalVal.setLayoutParams(params);
        lv = (int) (progress * mSeekScaleWidth);
        params = (LinearLayout.LayoutParams) mTvCalValTriangle.getLayoutParams();
        // The triangle is shifted right by the 14 dp set in onCreate and is not clamped.
        params.leftMargin = lv + mTriangleOffset;
        mTvCalValTriangle.setLayoutParams(params);
    }

    private void saveDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.show();
        // Not cancelable, so only its two buttons close it, and both finish the activity.
        dialog.setCancelable(false);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setContentView(R.layout.dialog_save_cal);
            window.setGravity(Gravity.CENTER);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            // Assigning flags replaces all window flags with just the dim flag, here at half
            // strength.
            lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            lp.dimAmount = 0.5f;
            window.setAttributes(lp);

            TextView dialog_cancel = window.findViewById(R.id.dialog_cancel);
            dialog_cancel.setOnClickListener( view -> {
                dialog.cancel();
                finish();
            });
            TextView dialog_ok = window.findViewById(R.id.dialog_ok);
            dialog_ok.setOnClickListener( view -> {
                // Only OK saves the offset; cancel leaves the stored value as it was before this
                // screen.
                mSettingsDao.setCalValue(mCalValue);
                dialog.cancel();
                finish();
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionDesPopup.close();
        if (requestCode == RECORD_AUDIO_PERMISSION_CODE) {
            if (PermissionUtils.hasPermissions(this, mMustPerms)) {
                startRecord();
            } else {
                // Without the permission the screen cannot measure, so it closes.
                finish();
            }
        }
    }

    private void startRecord() {
        // Returns early while the existing recorder reports it is recording, so repeated calls do
        // not start a second one.
        if (recorder != null && recorder.getIsRecord()) return;
        recorder = new Recorder(this);
        recorder.setCalValue(mCalValue);
        if (recorder.startRecord(null)) {
            mUpdateMicStatusTimer = () -> updateDB();
            mHandler.postDelayed(mUpdateMicStatusTimer, 500);
            // Keeps the screen on while this label is shown; nothing in this class turns it off.
            mCurrentDB.setKeepScreenOn(true);
        } else {
            Toast.makeText(this, R.string.text_record_audio_error , Toast.LENGTH_SHORT).show();
        }
    }

    private void updateDB() {
        if (recorder == null) return;
        int realTimeDb = recorder.getdB();
        // A reading of -1 stops the polling loop until onResume starts a new recorder.
        if (realTimeDb != -1) {
            mCurrentDB.setText(String.valueOf(realTimeDb));
            mHandler.postDelayed(mUpdateMicStatusTimer, 500);
        }
    }
}
