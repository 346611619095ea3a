/*
 * Writes and reads measurement records in the record table through DBHelper. Each method opens the
 * database, runs its statements and closes it again, so no connection is kept between calls.
 * getRecordAll returns display-ready maps of formatted strings for a list view. getRecord returns
 * a RecordInfo with raw numbers and the frame string split back into an array. emptyRecord is
 * built on getRecordAll and delRecord.
 */
package cn.sollelor.fenbeiyi.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.sollelor.fenbeiyi.R;
import cn.sollelor.fenbeiyi.data.RecordInfo;
import cn.sollelor.fenbeiyi.utils.DateUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecordDao {
    private final DBHelper mDBHelper;
    private final Context context;

    public RecordDao(Context context) {
        this.context = context;
        mDBHelper = new DBHelper(context);
    }

    //添加记录
    public int addRecord(long time, int duration, String file_name, int dB_max, int dB_min, int dB_avg, String db_frame) {
        // Stays -1 when the id query yields no row.
        int newId = -1;
        SQLiteDatabase database = mDBHelper.getWritableDatabase();

        String sql = "INSERT INTO record (time, duration, file_name, db_max, db_min, db_avg, db_frame, note) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?)";

        // The note always starts empty. db_frame must be comma-joined, because getRecord splits it
        // on ",".
        database.execSQL(sql,new Object[]{time, duration, file_name,
                dB_max, dB_min, dB_avg, db_frame, ""});
        // last_insert_rowid() is tracked per connection, so it must run on this same database
        // object before close. With FROM record it repeats once per table row, all with the same
        // value, so reading the first row is enough.
        Cursor cursor = database.rawQuery("SELECT last_insert_rowid() FROM record",null);
        if (cursor.moveToNext()){
            newId = cursor.getInt(0);
        }
        cursor.close();
        database.close();
        return newId;
    }

    //删除记录
    public void delRecord(int id) {
        SQLiteDatabase database = mDBHelper.getWritableDatabase();
        database.execSQL("DELETE FROM record WHERE _id = ?", new Object[]{id});
        database.close();
    }

    //清空所有记录
    public void emptyRecord() {
        // Deletes rows one at a time by the ids in the list, and each delete opens its own
        // connection. An empty table gives an empty list and nothing happens.
        List<Map<String, Object>> listAll = this.getRecordAll();
        for (Map<String, Object> item : listAll) {
            // The cast unboxes the Integer stored under "id" in getRecordAll.
            delRecord((int) item.get("id"));
        }
    }

    //修改记录备注
    public void modifyNote(int id, String note) {
        SQLiteDatabase database = mDBHelper.getWritableDatabase();
        // An id that matches no row updates nothing and raises no error.
        database.execSQL("UPDATE record SET note = ? WHERE _id = ?",
                new Object[]{note, id});
        database.close();
    }

    //获取所有记录
    public List<Map<String, Object>> getRecordAll() {
        SQLiteDatabase database = mDBHelper.getWritableDatabase();
        // Rows come newest first. file_name and db_frame are not selected, so they never appear in
        // the list maps.
        String sql = "SELECT _id, " +
                "time, duration, db_max, db_min, db_avg, note" +
                " FROM record" +
                " ORDER BY time DESC";
        Cursor cursor = database.rawQuery(sql, null);
        List<Map<String, Object>> list = new ArrayList<>();
        String time;
        String duration;
        String db_avg;
        String db_max;
        String db_min;
        int id;
        String note;

        while (cursor.moveToNext()) {
            // The stored long time is formatted to minute precision for display.
            time = DateUtil.dataFormat(cursor.getLong(cursor.getColumnIndex("time")), "yyyy-MM-dd HH:mm");
            id = cursor.getInt(cursor.getColumnIndex("_id"));
            note = cursor.getString(cursor.getColumnIndex("note"));
            duration = DateUtil.secondFormat(cursor.getInt(cursor.getColumnIndex("duration")));
            // The label comes from a string resource. For example, a stored 85 becomes the label,
            // then " : 85dB".
            db_max = context.getString(R.string.record_item_db_max) + " : " + cursor.getInt(cursor.getColumnIndex("db_max")) + "dB";
            db_min = context.getString(R.string.record_item_db_min) + " : " + cursor.getInt(cursor.getColumnIndex("db_min")) + "dB";
            db_avg = context.getString(R.string.record_item_db_avg) + " : " + cursor.getInt(cursor.getColumnIndex("db_avg")) + "dB";
            // "id" maps to an Integer and every other key maps to a display String.
            Map<String, Object> map = new HashMap<>();
            map.put("id", id);
            map.put("time", time);
            map.put("duration", duration);
            map.put("db_max", db_max);
            map.put("db_min", db_min);
            map.put("db_avg", db_avg);
            map.put("note", note);
            list.add(map);
        }
        cursor.close();
        database.close();
        return list;
    }

    //获取一条记录
    public RecordInfo getRecord(int id) {
        SQLiteDatabase database = this.mDBHelper.getWritableDatabase();
        // id is an int, so concatenating it can only add digits to the query.
        String sql = "SELECT * FROM record WHERE _id = " + id;
        Cursor cursor = database.rawQuery(sql, null);

        // Stays null when no row has this id.
        RecordInfo recordInfo = null;
        if (cursor.moveToNext()) {
            recordInfo = new RecordInfo();
            recordInfo.id = cursor.getInt(cursor.getColumnIndex("_id"));
            recordInfo.time = cursor.getLong(cursor.getColumnIndex("time"));
            recordInfo.duration = cursor.getInt(cursor.getColumnIndex("duration"));
            recordInfo.file_name = cursor.getString(cursor.getColumnIndex("file_name"));
            recordInfo.dB_max = cursor.getInt(cursor.getColumnIndex("db_max"));
            recordInfo.dB_min = cursor.getInt(cursor.getColumnIndex("db_min"));
            recordInfo.dB_avg = cursor.getInt(cursor.getColumnIndex("db_avg"));
            // For example, "12,15,20" becomes {"12","15","20"}. The values stay strings.
            recordInfo.db_frame = cursor.getString(cursor.getColumnIndex("db_frame")).split(",");
            recordInfo.note = cursor.getString(cursor.getColumnIndex("note"));
        }
        cursor.close();
        database.close();
        return recordInfo;
    }
}
