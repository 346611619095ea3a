/*
 * Lists saved measurement records and lets the user clear them all. The list is rebuilt from
 * RecordDao whenever the fragment starts or is shown again; six map keys of each row are bound to
 * the item layout, and an empty result swaps the list for a placeholder message. A row click
 * passes that row's "id" to the details screen. The clear button asks for confirmation, then
 * empties the record store, deletes matching recording files from the app's files directory and
 * reloads.
 */
package cn.sollelor.fenbeiyi.ui.record;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cn.sollelor.fenbeiyi.R;
import cn.sollelor.fenbeiyi.database.RecordDao;
import cn.sollelor.fenbeiyi.ui.RecordDetailsActivity;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RecordFragment extends Fragment {
    private View root;
    /**
     * Static, so it is shared across instances and reassigned on each onCreateView.
     */
    private static ListView record_list;

    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
    ) {
        root = inflater.inflate(R.layout.fragment_record, container, false);

        record_list = root.findViewById(R.id.record_list);
        record_list.setOnItemClickListener((parent, clickedView, position, id) -> {
                // Rows are the maps from getRecordAll; the "id" value must be an Integer, or the
                // int cast below throws.
                Map<String, Object> item = (Map<String, Object>) parent.getAdapter().getItem(position);
                Intent intent = new Intent(getContext(), RecordDetailsActivity.class);
                intent.putExtra("id", (int)item.get("id"));
                getContext().startActivity(intent);
        });

        ImageView record_empty_btn = root.findViewById(R.id.record_empty_btn);
        record_empty_btn.setOnClickListener(new onClickEmpty());
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        loadRecord();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // A hidden fragment that is shown again does not get onStart, so the list is also reloaded
        // here.
        if (!hidden) {
            loadRecord();
        }
    }

    private void loadRecord() {
        RecordDao recordDao = new RecordDao(getContext());
        List<Map<String, Object>> list = recordDao.getRecordAll();
        TextView record_no = root.findViewById(R.id.record_no);
        // An empty list hides the ListView and shows the placeholder; the adapter is set either
        // way.
        if (list.size() == 0) {
            record_list.setVisibility(View.GONE);
            record_no.setVisibility(View.VISIBLE);
        } else {
            record_list.setVisibility(View.VISIBLE);
            record_no.setVisibility(View.GONE);
        }
        SimpleAdapter adapter = new SimpleAdapter(
            getContext(),
            list,
            R.layout.list_item_record,
            new String[] { "time", "note", "duration", "db_max", "db_min", "db_avg" },
            new int[] { R.id.record_list_item_time, R.id.record_list_note, R.id.record_list_item_secondary, R.id.record_list_item_dbmax, R.id.record_list_item_dbmin, R.id.record_list_item_dbavg }
        );
        record_list.setAdapter(adapter);
    }

    private void emptyFile() {
        // Matches names made only of digits plus a .wav or .pcm extension: "1234.wav" matches, but
        // "a1.wav" and "1234.mp3" do not.
        Pattern pattern = Pattern.compile("^\\d+\\.((wav)|(pcm))$");
        File path = getContext().getFilesDir();
        // listFiles returns null when the directory cannot be listed, hence the check.
        File[] actual = path.listFiles();
        if (actual != null) {
            for(File file : actual) {
                if (file.isFile()) {
                    Matcher matcher = pattern.matcher(file.getName());
                    // The delete result is ignored, so a file that cannot be deleted stays.
                    if (matcher.matches()) file.delete();
                }
            }
        }
    }

    class onClickEmpty implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            new AlertDialog.Builder(getContext())
                .setTitle("清空记录")
                .setMessage("确定要清空全部记录吗？")
                .setPositiveButton("确定", (dialog, which) -> {
                    (new RecordDao(getContext())).emptyRecord();
                    emptyFile();
                    loadRecord();
                })
                .setNegativeButton("取消", null)
                .show();
        }
    }
}
