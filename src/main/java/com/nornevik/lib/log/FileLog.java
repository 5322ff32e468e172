package com.nornevik.lib.log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Log appender. Lines always go to the Android log; with setLogContentType(true) they are also
 * appended to dir/fileName (the directory is created on the first line).
 */
public class FileLog {

    private final String mDir;
    private final String mFileName;
    /** true: the lines are written to the file as well. */
    private boolean mWriteFile = false;
    private PrintWriter mWriter;
    private final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    public FileLog(String dir, String fileName) {
        mDir = dir;
        mFileName = fileName;
    }

    /**
     * @param writeFile true to write the lines to the log file too
     */
    public void setLogContentType(boolean writeFile) {
        mWriteFile = writeFile;
    }

    synchronized void write(int level, String tag, String msg, Throwable tr) {
        writeToAndroidLog(level, tag, msg, tr);
        if (!mWriteFile) {
            return;
        }
        try {
            if (mWriter == null) {
                File dir = new File(mDir);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                mWriter = new PrintWriter(new FileWriter(new File(dir, mFileName), true));
            }
            mWriter.println(mDateFormat.format(new Date()) + " " + levelName(level) + "/" + tag + ": " + msg);
            if (tr != null) {
                tr.printStackTrace(mWriter);
            }
            mWriter.flush();
        } catch (IOException e) {
            android.util.Log.e("FileLog", "cannot write " + mDir + mFileName, e);
        }
    }

    synchronized void close() {
        if (mWriter != null) {
            mWriter.close();
            mWriter = null;
        }
    }

    private static String levelName(int level) {
        switch (level) {
            case Log.ERROR:
                return "E";
            case Log.INFO:
                return "I";
            case Log.DEBUG:
                return "D";
            default:
                return "V";
        }
    }

    static void writeToAndroidLog(int level, String tag, String msg, Throwable tr) {
        String text = tr == null ? msg : msg + '\n' + android.util.Log.getStackTraceString(tr);
        int priority;
        switch (level) {
            case Log.ERROR:
                priority = android.util.Log.ERROR;
                break;
            case Log.INFO:
                priority = android.util.Log.INFO;
                break;
            case Log.DEBUG:
                priority = android.util.Log.DEBUG;
                break;
            default:
                priority = android.util.Log.VERBOSE;
                break;
        }
        android.util.Log.println(priority, tag, text == null ? "null" : text);
    }
}
