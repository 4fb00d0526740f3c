/*
 * Sends log messages either to Android logcat at a chosen level or to text files in FileUtil's
 * root folder. log2File empties log.txt on each call, while the public writeFile and writeJson
 * append to a file by name. All three end in the private writeFile, which appends the text in the
 * platform default charset and drops any write errors without notice.
 */
package com.zl.ksassist.util;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class Loger {
    /**
     * A shared default tag for callers; print does not use it and takes its tag as an argument.
     */
    public static final String TAG = "MessageProcess";

    public enum Level {

        DEBUG,

        INFO,

        ERROR,

    }

    /**
     * 打印日志
     */
    public static void print(String msg, Level level, String tag) {
        switch (level) {

            case DEBUG:

                Log.d(tag, msg);
                break;

            case INFO:

                Log.i(tag, msg);
                break;

            case ERROR:

                Log.e(tag, msg);
                break;

        }
    }

    /**
     * 使用默认文件保存log
     */
    public static void log2File(String content) {
        File file = FileUtil.newFileByName("log.txt");
        // Each entry starts with a Date.toLocaleString timestamp; because newFileByName empties
        // log.txt first, the file holds only this entry.
        String newContent = new StringBuilder(new Date().toLocaleString()).append("------------------->\n").append(content).toString();
        writeFile(file, newContent);
    }

    /**
     * 写文件
     */
    public static void writeFile(String content, String fileName) {
        // getFileByName does not create the file; when it is missing, append mode creates it,
        // provided the root folder exists. Unlike log2File, each entry here ends with a newline.
        File file = FileUtil.getFileByName(fileName);
        String newContent = new StringBuilder(new Date().toLocaleString()).append("----------------------->\n").append(content).append("\n").toString();
        writeFile(file, newContent);
    }

    /**
     * 写json值
     */
    public static void writeJson(String json, String fileName) {
        // The JSON is written with no timestamp or separator, directly after whatever the file
        // already holds.
        writeFile(FileUtil.getFileByName(fileName), json);
    }

    /**
     * 将内容追加写入文件
     */
    private static void writeFile(File file, String newContent) {
        if (null == file)
            return;
        FileOutputStream o = null;
        try {
            // The true flag opens the file in append mode; any exception while opening or writing
            // is caught and ignored.
            o = new FileOutputStream(file, true);
            o.write(newContent.getBytes());
        } catch (Exception e) {
        } finally {
            if (o != null) {
                try {
                    o.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
