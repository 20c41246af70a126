/*
 * Keeps SDK log files under imsdk/log in the app's external files directory, or the internal one
 * when there is none, and appends time-stamped lines while logging is switched on. Without an
 * application context nothing happens.
 */
package com.welrato.tools;

import android.content.Context;

import com.velleRia.IMApplication;
import com.welrato.data.UserData;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileTools {

    private static File logFolder() {
        Context c = IMApplication.getAppContext();
        if (c == null) {
            return null;
        }
        File root = c.getExternalFilesDir(null);
        return new File(root != null ? root : c.getFilesDir(), "imsdk/log");
    }

    public static void createFolder() {
        File folder = logFolder();
        if (folder != null && !folder.exists()) {
            folder.mkdirs();
        }
    }

    /**
     * 日志开关打开时把日志追加到当天的日志文件
     */
    public static synchronized void saveSdkLog(String msg, String prefix) {
        File folder = logFolder();
        if (msg == null || !UserData.isLogSwitch() || folder == null) {
            return;
        }
        Date now = new Date();
        // The name is the prefix, the yyyyMMdd date and .txt, so every write on one day with the
        // same prefix lands in one file.
        File file = new File(folder, prefix + new SimpleDateFormat("yyyyMMdd", Locale.US).format(now) + ".txt");
        try {
            // Made here as well, so a folder that was removed or never created does not make the
            // write fail.
            folder.mkdirs();
            FileWriter writer = new FileWriter(file, true);
            writer.write(new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(now) + " " + msg + "\n");
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
