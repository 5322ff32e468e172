package com.nornevik.lib.log;

/**
 * The app's log. Every line goes to the appenders given to initLog (see AppInitializer.initLog);
 * before that, or with none, lines go to the Android log only.
 * Levels: 0 error, 1 info, 2 debug, 3 trace. A line is written when its level is at most the
 * current level.
 */
public class Log {

    public static final int ERROR = 0;
    public static final int INFO = 1;
    public static final int DEBUG = 2;
    public static final int TRACE = 3;

    private static final String DEFAULT_TAG = "nornevik";

    private static MultipleLog sAppender;
    private static int sLevel = INFO;
    /** Once locked, initLog no longer changes the level. */
    private static boolean sLevelLocked = false;
    /** Adds the thread name to each line while on (used for the crash entry). */
    private static boolean sContextLogging = false;
    /** Start of the last timeStats call, in ms. */
    private static long sLastStats = 0;

    /**
     * Sets the appenders and the level. A level fixed by lockLogLevel is kept.
     */
    public static synchronized void initLog(MultipleLog appender, int level) {
        sAppender = appender;
        if (!sLevelLocked) {
            sLevel = level;
        }
    }

    /**
     * Sets the level and keeps it against later initLog calls.
     */
    public static synchronized void lockLogLevel(int level) {
        sLevel = level;
        sLevelLocked = true;
    }

    public static boolean isLoggable(int level) {
        return level <= sLevel;
    }

    public static void enableContextLogging(boolean enable) {
        sContextLogging = enable;
    }

    /**
     * Closes the log file of every appender; a later line opens it again.
     */
    public static synchronized void closeLogFile() {
        if (sAppender != null) {
            sAppender.close();
        }
    }

    public static void error(String msg) {
        log(ERROR, DEFAULT_TAG, msg, null);
    }

    public static void error(String tag, String msg) {
        log(ERROR, tag, msg, null);
    }

    public static void error(String tag, String msg, Throwable tr) {
        log(ERROR, tag, msg, tr);
    }

    public static void info(String msg) {
        log(INFO, DEFAULT_TAG, msg, null);
    }

    public static void info(String tag, String msg) {
        log(INFO, tag, msg, null);
    }

    public static void debug(String msg) {
        log(DEBUG, DEFAULT_TAG, msg, null);
    }

    public static void debug(String tag, String msg) {
        log(DEBUG, tag, msg, null);
    }

    public static void trace(String tag, String msg) {
        log(TRACE, tag, msg, null);
    }

    /**
     * Writes msg at debug level with the milliseconds since the previous timeStats call.
     */
    public static void timeStats(String msg) {
        long now = System.currentTimeMillis();
        long elapsed = sLastStats == 0 ? 0 : now - sLastStats;
        sLastStats = now;
        log(DEBUG, "timeStats", msg + " (+" + elapsed + " ms)", null);
    }

    private static void log(int level, String tag, String msg, Throwable tr) {
        if (!isLoggable(level)) {
            return;
        }
        if (sContextLogging) {
            msg = "[" + Thread.currentThread().getName() + "] " + msg;
        }
        MultipleLog appender = sAppender;
        if (appender != null) {
            appender.write(level, tag, msg, tr);
        } else {
            FileLog.writeToAndroidLog(level, tag, msg, tr);
        }
    }
}
