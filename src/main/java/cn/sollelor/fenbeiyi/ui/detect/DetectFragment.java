/*
 * Drives a live sound-level measurement: one button toggles between starting and stopping a
 * Recorder, and whether the recorder field is null is what decides which one runs. Starting checks
 * the microphone permission, and if it is missing asks for it and continues from
 * onRequestPermissionsResult. It then creates the recorder with the stored calibration value,
 * starts a foreground notification service and schedules updateDB on the Handler every 500 ms.
 * Each tick copies the current, minimum, average and maximum readings into the meter and labels
 * and reposts itself. Stopping undoes these steps, resets the display and can open the saved
 * record's details.
 */
package cn.sollelor.fenbeiyi.ui.detect;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import cn.sollelor.fenbeiyi.R;
import cn.sollelor.fenbeiyi.Recorder;
import cn.sollelor.fenbeiyi.database.SettingsDao;
import cn.sollelor.fenbeiyi.service.DetectNotificationService;
import cn.sollelor.fenbeiyi.ui.BrowserActivity;
import cn.sollelor.fenbeiyi.ui.RecordDetailsActivity;
import cn.sollelor.fenbeiyi.utils.PermissionUtils;
import cn.sollelor.fenbeiyi.view.MeterView;
import cn.sollelor.fenbeiyi.widget.popup.PermissionDesPopup;

public class DetectFragment extends Fragment {
    private MeterView meterView;
    private TextView this_time_min;
    private TextView this_time_avg;
    private TextView this_time_max;
    private Button detect_control;
    /**
     * Created with the constructing thread's Looper; the polling runnable runs there and updates
     * views directly.
     */
    private final Handler mHandler = new Handler();
    private Runnable mUpdateMicStatusTimer;
    /**
     * Static, so all instances share it; each onCreateView replaces it with a new SettingsDao.
     */
    private static SettingsDao settingsDao;
    private static final int RECORD_AUDIO_PERMISSION_CODE = 10001;
    /**
     * Set by startRecord and cleared by onClickStop; the button, onResume and updateDB all branch
     * on whether it is null.
     */
    private Recorder recorder = null;

    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View view = inflater.inflate(R.layout.fragment_detect, container, false);
        settingsDao = new SettingsDao(getContext());

        meterView = view.findViewById(R.id.detect_meter);
        this_time_min = view.findViewById(R.id.detect_this_time_min);
        this_time_avg = view.findViewById(R.id.detect_this_time_avg);
        this_time_max = view.findViewById(R.id.detect_this_time_max);
        detect_control = view.findViewById(R.id.detect_control);
        detect_control.setOnClickListener(clickedView -> {
            if (recorder == null) {
                onClickStart();
            } else {
                onClickStop();
            }
        });

        ImageView detect_tips = view.findViewById(R.id.detect_tips);
        detect_tips.setOnClickListener(clickedView -> {
            // Opens the in-app browser on a bundled HTML asset, with a fixed title.
            Intent intent = new Intent(getContext(), BrowserActivity.class);
            intent.putExtra("title", "分贝介绍");
            intent.putExtra("url", "file:///android_asset/html/tips.html");
            startActivity(intent);
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the stored calibration so a value saved elsewhere, such as by
        // SettingCalActivity, takes effect on a running measurement.
        if (recorder != null) recorder.setCalValue(settingsDao.getCalValue());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Hidden tabs keep measuring; only the fragment's end stops the polling and the recorder,
        // which stores the record, with its notification service.
        mHandler.removeCallbacks(mUpdateMicStatusTimer);
        if (recorder != null) {
            recorder.stopRecord();
            getContext().stopService(new Intent(getContext(), DetectNotificationService.class));
        }
    }

    private void onClickStart() {
        if(PermissionUtils.hasPermissions(getContext(), Manifest.permission.RECORD_AUDIO)) {
            startRecord();
        } else {
            // The explanation popup stays up beside the system dialog and is closed in
            // onRequestPermissionsResult, which also starts recording if access was granted.
            PermissionDesPopup.show(getActivity(), Manifest.permission.RECORD_AUDIO);
            this.requestPermissions(new String[]{ Manifest.permission.RECORD_AUDIO }, RECORD_AUDIO_PERMISSION_CODE);
        }
    }

    private void onClickStop() {
        recorder.stopRecord();
        getContext().stopService(new Intent(getContext(), DetectNotificationService.class));
        // record_id is read after stopRecord and before the reference is dropped; a value of 0 or
        // less later skips opening the details screen.
        int record_id = recorder.record_id;

        detect_control.setText(R.string.detect_start);
        meterView.setValue(0);
        this_time_min.setText("0");
        this_time_avg.setText("0");
        this_time_max.setText("0");

        // Clearing the field makes the next click start again and makes any pending updateDB tick
        // return without reposting.
        recorder = null;
        if (meterView.getKeepScreenOn()) {
            meterView.setKeepScreenOn(false);
        }

        if (settingsDao.getAutoOpenDetails() && record_id > 0) {
            Intent intent = new Intent(getContext(), RecordDetailsActivity.class);
            intent.putExtra("id", record_id);
            getContext().startActivity(intent);
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode ==  RECORD_AUDIO_PERMISSION_CODE) {
            // Checks the actual permission state rather than grantResults; a denial leaves the
            // button idle.
            if(PermissionUtils.hasPermissions(getContext(), Manifest.permission.RECORD_AUDIO)) {
                startRecord();
            }
        }
        // Closes the popup whatever the request code.
        PermissionDesPopup.close();
    }

    private void startRecord() {
        recorder = new Recorder(getContext());
        recorder.setCalValue(settingsDao.getCalValue());
        // The current epoch time in milliseconds, so the name is digits only.
        String filename = Long.toString(System.currentTimeMillis());
        if (recorder.startRecord(filename)) {
            mUpdateMicStatusTimer = () -> updateDB();
            // The first reading comes 500 ms after start; updateDB keeps the same interval.
            mHandler.postDelayed(mUpdateMicStatusTimer, 500);
            detect_control.setText(R.string.detect_stop);
            ContextCompat.startForegroundService(getContext(), new Intent(getContext(), DetectNotificationService.class));
            // Keep-screen-on is set only when the setting is enabled; onClickStop clears it.
            if (settingsDao.getKeepScreen()) meterView.setKeepScreenOn(true);
        } else {
            // On failure the recorder field is still set, so the button's next click runs
            // onClickStop.
            Toast.makeText(getContext(), R.string.text_record_audio_error , Toast.LENGTH_SHORT).show();
        }
    }

    private void updateDB() {
        if (recorder == null) return;
        int realTimeDb = recorder.getdB();
        // A reading of -1 ends the loop: nothing is reposted and the display keeps its last
        // values.
        if (realTimeDb != -1) {
            meterView.setValue(realTimeDb);
            this_time_min.setText(Integer.toString(recorder.getDb_min()));
            this_time_avg.setText(Integer.toString(recorder.getDb_avg()));
            this_time_max.setText(Integer.toString(recorder.getDb_max()));
            mHandler.postDelayed(mUpdateMicStatusTimer, 500);
        }
    }
}
