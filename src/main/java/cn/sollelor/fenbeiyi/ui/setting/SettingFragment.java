package cn.sollelor.fenbeiyi.ui.setting;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cn.sollelor.fenbeiyi.R;
import cn.sollelor.fenbeiyi.database.SettingsDao;
import cn.sollelor.fenbeiyi.ui.BrowserActivity;
import cn.sollelor.fenbeiyi.utils.Utils;

public class SettingFragment extends Fragment {
    private View root;
    /**
     * Static fields are shared by all instances and reassigned on each onCreateView.
     */
    private static SettingsDao settingsDao;
    private static Switch item_screen_keep;
    private static Switch item_auto_open_details;

    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        root = inflater.inflate(R.layout.fragment_setting, container, false);

        settingsDao = new SettingsDao(getContext());

        item_screen_keep = root.findViewById(R.id.setting_item_screen_keep);
        item_auto_open_details = root.findViewById(R.id.setting_item_auto_open_details);
        LinearLayout setting_item_cal = root.findViewById(R.id.setting_item_cal);
        LinearLayout setting_item_terms = root.findViewById(R.id.setting_item_terms);
        LinearLayout setting_item_privacy = root.findViewById(R.id.setting_item_privacy);
        LinearLayout setting_item_comment = root.findViewById(R.id.setting_item_comment);
        LinearLayout setting_item_feedback = root.findViewById(R.id.setting_item_feedback);

        // Runs before the listeners are attached, so filling the switches here writes nothing
        // back.
        loadSettings();

        SwitchCheckedChanged switchCheckedChanged = new SwitchCheckedChanged();
        item_screen_keep.setOnCheckedChangeListener(switchCheckedChanged);
        item_auto_open_details.setOnCheckedChangeListener(switchCheckedChanged);
        ItemOnClickListener itemOnClickListener = new ItemOnClickListener();
        setting_item_cal.setOnClickListener(itemOnClickListener);
        setting_item_terms.setOnClickListener(itemOnClickListener);
        setting_item_privacy.setOnClickListener(itemOnClickListener);
        setting_item_comment.setOnClickListener(itemOnClickListener);
        setting_item_feedback.setOnClickListener(itemOnClickListener);

        // getVersionName may return null, and then the footer keeps its layout text.
        String versionName = Utils.getVersionName(getContext());
        if (versionName != null) {
            TextView copyright = root.findViewById(R.id.copyright);
            versionName = "Version " + versionName + "\n" + getString(R.string.copyright);
            copyright.setText(versionName);
        }

        return root;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            // With listeners attached, setChecked fires only when the value changes, and then
            // stores the same value that was just read.
            loadSettings();
        }
    }

    private void loadSettings() {
        item_screen_keep.setChecked(settingsDao.getKeepScreen());
        item_auto_open_details.setChecked(settingsDao.getAutoOpenDetails());
    }

    private void openUrl(String title, String url) {
        Intent intent = new Intent(getContext(), BrowserActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        startActivity(intent);
    }

    private void openCommentDialog() {
        AlertDialog dialog = new AlertDialog.Builder(getContext()).create();
        // Left cancelable, unlike the calibration dialog, so the back key just dismisses it.
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setContentView(R.layout.dialog_comment);
            window.setGravity(Gravity.CENTER);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            lp.dimAmount = 0.5f;
            window.setAttributes(lp);

            TextView comment_praise = window.findViewById(R.id.dialog_comment_praise);
            comment_praise.setOnClickListener( view -> {
                dialog.cancel();
                try {
                    // Opens the store page for this package through a market URI; any exception,
                    // such as no app that handles the URI, is swallowed and the dialog is already
                    // gone.
                    Uri uri = Uri.parse("market://details?id=" + getContext().getPackageName());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch(Exception ignored) {}
            });
            TextView comment_feedback = window.findViewById(R.id.dialog_comment_feedback);
            comment_feedback.setOnClickListener( view -> {
                dialog.cancel();
                // Same feedback page as the feedback row below.
                openUrl(getString(R.string.setting_item_feedback), "http://www.vendor.example/b/feedback/?product=2&submit_bg=0095FF");
            });
        }
    }

    class SwitchCheckedChanged implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Ids that match no case are ignored.
            switch (buttonView.getId()) {
                case R.id.setting_item_screen_keep:
                    settingsDao.setScreenKeep(isChecked);
                    break;
                case R.id.setting_item_auto_open_details:
                    settingsDao.setAutoOpenDetails(isChecked);
                    break;
                default:
                    break;
            }
        }
    }

    class ItemOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.setting_item_cal:
                    // Opens the calibration screen; DetectFragment picks up a saved value in its
                    // onResume.
                    Intent cal_intent = new Intent(getContext(), SettingCalActivity.class);
                    startActivity(cal_intent);
                    break;
                case R.id.setting_item_terms:
                    // Terms and privacy open in BrowserActivity, with the row's label as the
                    // title.
                    openUrl(getString(R.string.setting_item_terms), "https://app.vendor.example/doc/k5fenbeiyi/terms.html");
                    break;
                case R.id.setting_item_privacy:
                    openUrl(getString(R.string.setting_item_privacy), "https://app.vendor.example/doc/k5fenbeiyi/privacy.html");
                    break;
                case R.id.setting_item_comment:
                    openCommentDialog();
                    break;
                case R.id.setting_item_feedback:
                    openUrl(getString(R.string.setting_item_feedback), "http://www.vendor.example/b/feedback/?product=2&submit_bg=0095FF");
                    break;
                default:
                    break;
            }
        }
    }
}
