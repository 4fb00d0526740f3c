/*
 * Converts between millisecond timestamps and display strings with a new SimpleDateFormat on each
 * call, and formats a duration in seconds as clock-style text. The methods that take a String read
 * it with Long.valueOf, so non-numeric text throws NumberFormatException instead of producing a
 * result.
 */
package com.zl.ksassist.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** <时间与时间戳的转换及格式化> */
public class DateUtil {

    /**
     * <时间字符串转换成时间戳>
     * 
     * @param date
     *            时间字符串
     * @param format
     *            格式化参数
     * @return 时间戳，解析失败时为0
     */
    public static long parseDate(String date, String format) {
        try {
            // Uses the default locale implicitly; a ParseException is logged and the method
            // returns 0, which is also a valid timestamp, so 0 alone does not show a failure.
            return new SimpleDateFormat(format).parse(date).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static String formatLogTime(long time){
    	// The milliseconds follow a colon, not a dot, e.g. "12:30:05:042" for the time part.
    	return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS" ,Locale.getDefault()).format(new Date(time));
    }
    
    public static String formatTime(String time){
    	// time is a count of milliseconds written as decimal text, shown in the device's time
    	// zone.
    	return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss" ,Locale.getDefault()).format(new Date(Long.valueOf(time)));
    }
    
    public static String getCurrentDate(){
    	return new SimpleDateFormat("yyyy-MM-dd" ,Locale.getDefault()).format(new Date());
    }

    public static String formatShorthandDate(String time) {
        return new SimpleDateFormat("MM月dd日",Locale.getDefault())
                .format(new Date(Long.valueOf(time)));
    }
    
    public static String formatShorthandDateTime(String time){
    	return new SimpleDateFormat("MM月dd日 HH:mm", Locale.getDefault()).format(new Date(Long.valueOf(time)));
    }
    
    public static String formatShorthandTime(String time){
    	return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(Long.valueOf(time)));
    }
    
    public static String formatTimestamp(long timestamp, String format){
    	return new SimpleDateFormat(format, Locale.getDefault()).format(new Date(timestamp));
    }

    /**
     * lastTime is in seconds: 3725 gives "01:02:05", 3600 gives "01:00:00", 75 gives "01:15", 60
     * gives "01:00" and 42 gives "42".
     */
    public static String formatTime(long lastTime) {
        if (lastTime >= 60 * 60) {
            return String.format(Locale.getDefault(), "%02d:%02d:%02d", lastTime / 3600, (lastTime % 3600) / 60, lastTime % 60);
        } else if (lastTime >= 60) {
            return String.format(Locale.getDefault(), "%02d:%02d", lastTime / 60, lastTime % 60);
        } else {
            // Negative values also end up here and print as they are, e.g. -5 gives "-5".
            return String.format(Locale.getDefault(), "%02d", lastTime);
        }
    }
}
