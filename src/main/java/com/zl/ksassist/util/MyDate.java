package com.zl.ksassist.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MyDate {

    /**
     * 将指定格式字符串转换成Date
     */
    private static Date getDateByStringFormat(String pattern, String strDate) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        try {
            return sdf.parse(strDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取两个日期之间的倒计时（天数）
     */
    public static int getCountDown(Date reference,Date fixedTime){
        // Whole days, truncated toward zero: 36 hours gives 1, minus 36 hours gives -1.
        return (int) ((fixedTime.getTime()-reference.getTime())/1000/60/60/24);
    }
    /**
     * 获取两个日期之间的倒计时（天数）
     */
    public static int getCountDown(Date reference,String fixedTime){
        // The date parses as local midnight and part days count as whole ones, so tomorrow gives 1
        // at any time of today, and today gives 0.
        return (int) Math.ceil((MyDate.getDateByStringFormat("yyyy-MM-dd",fixedTime).getTime()-reference.getTime())/1000.0/60/60/24);
    }
}
