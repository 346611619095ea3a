/*
 * Keeps app settings as text rows in the settings table, behind typed getters and setters that
 * share private helpers. Booleans are stored as "1" or "0" and ints as decimal strings. When an
 * item has never been stored, each getter returns its own default. Every read and write opens and
 * closes its own connection. A write first calls getSettingString to choose between insert and
 * update.
 */
package cn.sollelor.fenbeiyi.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.regex.Pattern;

public class SettingsDao {

    private final DBHelper mDBHelper;
    private final Context mContext;

    /**
     * These strings are the setting_item keys. The other items use inline literals.
     */
    private static final String ITEM_SCREEN_KEEP = "screen_keep";
    private static final String ITEM_AUTO_OPEN_DETAILS = "auto_open_details";
    private static final String ITEM_AGREE_PROTOCOL = "agree_protocol";

    public SettingsDao(Context context) {
        mContext = context;
        mDBHelper = new DBHelper(context);
    }

    //保持屏幕常亮
    public void setScreenKeep(boolean enable) {
        modifySetting(ITEM_SCREEN_KEEP, enable);
    }

    public boolean getKeepScreen() {
        // Defaults to true until the user has saved a choice.
        return getSettingBoolean(ITEM_SCREEN_KEEP, true);
    }

    //自动打开详情
    public void setAutoOpenDetails(boolean enable) {
        modifySetting(ITEM_AUTO_OPEN_DETAILS, enable);
    }

    public boolean getAutoOpenDetails() {
        return getSettingBoolean(ITEM_AUTO_OPEN_DETAILS, true);
    }

    //校准数值
    public void setCalValue(int value) {
        modifySetting("cal_value", String.valueOf(value));
    }

    public int getCalValue() {
        String cal_value = getSettingString("cal_value");
        // Only an optional sign followed by digits is parsed. "-5" gives -5 and "+7" gives 7,
        // while "3.5", an empty string or a missing row give 0.
        return cal_value != null &&
                Pattern.compile("^[-+]?\\d+")
                        .matcher(cal_value).matches() ? Integer.parseInt(cal_value) : 0;
    }

    //摄像头位置记录
    public void setCameraLocation(boolean value) {
        modifySetting("camera_location", value);
    }

    public boolean getCameraLocation() {
        return getSettingBoolean("camera_location", false);
    }

    //用户协议与隐私政策
    public void setAgreeProtocol(boolean value) {
        modifySetting(ITEM_AGREE_PROTOCOL, value);
    }

    public boolean isAgreeProtocol() {
        return getSettingBoolean(ITEM_AGREE_PROTOCOL, false);
    }

    //设备id
    public void setDeviceID(String value) {
        modifySetting("deviceID", value);
    }

    public String getDeviceID() {
        return getSettingString("deviceID");
    }

    //逆地理编码地址
    public void setGeocoderUrl(String value) {
        modifySetting("geocoder_url", value);
    }

    public String getGeocoderUrl() {
        // A stored value is returned as it is. Only a missing row uses the built-in default.
        String value = getSettingString("geocoder_url");
        // Falls back to the public address until a value is stored.
        return value != null ? value : "https://api.tianditu.gov.cn/geocoder";
    }

    //修改一个选项
    private void modifySetting(String item, boolean value) {
        modifySetting(item, value ? "1" : "0");
    }

    //读取设置为bool类型
    private boolean getSettingBoolean(String item, boolean defaultValue) {
        String value = getSettingString(item);
        // Any stored value other than "0" counts as true. "1" gives true, "0" gives false, and a
        // missing row gives defaultValue.
        return value != null ? !value.equals("0") : defaultValue;
    }

    //修改设置,有则修改，无则插入
    private void modifySetting(String item, String value) {
        SQLiteDatabase database;
        String sql;
        Object[] args;

        // Checking first keeps one row per item in normal use. The UPDATE would change every row
        // that has this item.
        if (getSettingString(item) == null) { //无则插入
            sql = "INSERT INTO settings (setting_item, setting_value) VALUES (?, ?)";
            args = new Object[]{item, value};
        } else {
            sql = "UPDATE settings SET setting_value = ? WHERE setting_item = ?";
            args = new Object[]{value, item};
        }
        database = this.mDBHelper.getWritableDatabase();
        database.execSQL(sql, args);
        database.close();
    }

    //读取设置
    private String getSettingString(String item) {
        String value = null;
        SQLiteDatabase database = this.mDBHelper.getWritableDatabase();
        // If several rows share the item, only the first is read.
        Cursor cursor = database.rawQuery("SELECT * FROM settings WHERE setting_item = ?", new String[]{item});
        if (cursor.moveToNext()) {
            // getColumnIndexOrThrow throws if the column is missing, rather than returning -1.
            value = cursor.getString(cursor.getColumnIndexOrThrow("setting_value"));
        }
        cursor.close();
        database.close();
        return value;
    }
}
