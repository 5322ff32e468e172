package com.nornevik.lib.log;

import java.util.ArrayList;

/**
 * Hands each log line to all its appenders.
 */
public class MultipleLog {

    private final ArrayList<FileLog> mAppenders = new ArrayList<FileLog>();

    public synchronized void addAppender(FileLog appender) {
        mAppenders.add(appender);
    }

    synchronized void write(int level, String tag, String msg, Throwable tr) {
        for (FileLog appender : mAppenders) {
            appender.write(level, tag, msg, tr);
        }
    }

    synchronized void close() {
        for (FileLog appender : mAppenders) {
            appender.close();
        }
    }
}
