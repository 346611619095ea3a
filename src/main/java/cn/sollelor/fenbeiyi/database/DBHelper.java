/*
 * Creates the app's SQLite database on first open with two tables: record, for measurement
 * results, and settings, for item/value text pairs. The schema version is 1, and onUpgrade leaves
 * existing tables unchanged.
 */
package cn.sollelor.fenbeiyi.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
    public DBHelper(Context context) {
        super(context, "fenbeiyi.db", null, 1); //创建数据库，版本号为1
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // db_frame holds all frame values as one comma-joined string, which RecordDao.getRecord
        // splits on ",". time is an integer column so that ORDER BY time sorts numerically.
        final String sql_tb_record = "CREATE TABLE record (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
                "time integer,"+"duration integer,"+"file_name TEXT," + "db_max integer,db_min integer,db_avg integer," +
                "db_frame TEXT,note TEXT" + ");";
        final String sql_tb_settings = "CREATE TABLE settings (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
                "setting_item TEXT,setting_value TEXT" + ");";
        // onCreate runs only when the database file does not yet exist, so both tables appear
        // together.
        db.execSQL(sql_tb_record);
        db.execSQL(sql_tb_settings);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
