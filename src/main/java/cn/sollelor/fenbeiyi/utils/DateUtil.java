/*
 * Formats epoch milliseconds with a new SimpleDateFormat on each call, in the default locale and
 * time zone, and splits second counts into hours, minutes and seconds.
 */
package cn.sollelor.fenbeiyi.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats record times and durations for display.
 */
public class DateUtil {
    //按给定格式显示时间
    public static String dataFormat(long time, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }

    //日期和时间，精确到秒
    public static String dataFormat(long time) {
        return dataFormat(time, "yyyy-MM-dd HH:mm:ss");
    }

    //秒数显示为 HH:mm:ss，例如 3725 得到 01:02:05
    public static String secondFormat(int seconds) {
        // Hours do not wrap, so 90000 gives 25:00:00.
        return String.format(Locale.ROOT, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
}
