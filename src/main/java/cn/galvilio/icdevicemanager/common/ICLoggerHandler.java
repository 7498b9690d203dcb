/*
 * A static logging front end. Each level method passes the current thread's name to log, which
 * first hands a formatted message to the optional hook set by setHook. Then, only once
 * ICConfigManager holds a context, log looks up the caller's file, method and line and forwards
 * the raw format and arguments to ICLogger. Init must run with a Context first, so that ICLogger
 * has its directories and getLogPath can read the path stored in ICCacheManager.
 */
package cn.galvilio.icdevicemanager.common;

import android.content.Context;

import com.galvilio.logger.ICLogLevel;
import com.galvilio.logger.ICLogger;

import java.io.File;

public class ICLoggerHandler {

    private static String BASE_PATH    = File.separator + "galvilio" + File.separator;
    private static String DISK_CACHE_PATH   = File.separator + "dmlogs";
    private static String LOG_PATH  = File.separator + "cache";

    private static String CATEGORY_NAME = "ICDeviceManager";

    private static ICLoggerHookDelegate m_delegate = null;

    public static void setHook(ICLoggerHookDelegate delegate) {
        m_delegate = delegate;
    }

    public static ICLoggerHookDelegate getHook() {
        return m_delegate;
    }

    public static void logVerbose(String tag, String format, Object ... args) {
        log(tag, Thread.currentThread().getName(), ICLogLevel.kLogLevelVerbose, null, null, 0, format, args);
    }

    public static void logDebug(String tag, String format, Object ... args) {
        log(tag, Thread.currentThread().getName(), ICLogLevel.kLogLevelDebug, null, null, 0, format, args);
    }

    public static void logInfo(String tag, String format, Object ... args) {
        log(tag, Thread.currentThread().getName(), ICLogLevel.kLogLevelInfo, null, null, 0, format, args);
    }

    public static void logWarn(String tag, String format, Object ... args) {
        log(tag, Thread.currentThread().getName(), ICLogLevel.kLogLevelWarn, null, null, 0, format, args);
    }

    public static void logError(String tag, String format, Object ... args) {
        log(tag, Thread.currentThread().getName(), ICLogLevel.kLogLevelError, null, null, 0, format, args);
    }

    public static void logFatal(String tag, String format, Object ... args) {
        log(tag, Thread.currentThread().getName(), ICLogLevel.kLogLevelFatal, null, null, 0, format, args);
    }

    private static void log(String tag, String threadName, ICLogLevel level, String file, String func, Integer line, String format, Object ... args) {

        if (m_delegate != null) {
            String msg = String.format(format, args);
            m_delegate.onReceiveHookLog("HOOK", tag, threadName, level.ordinal(), file, func, line, msg);
        }

        if (ICConfigManager.shared().getContext() == null) {
            return;
        }

        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();

        if (stackTrace != null && stackTrace.length >= 5) {
            // Index 4 is taken as the code that called the public level method, so log must be
            // reached through exactly one of those wrappers. ".java" is then stripped, so
            // "Foo.java" becomes "Foo".
            StackTraceElement caller = stackTrace[4];
            file = caller.getFileName();
            if (file == null) {
                file = "";
            }
            line = caller.getLineNumber();
            func = caller.getMethodName();
            file = file.replace(".java", "");
        }


        ICLogger.Log(CATEGORY_NAME,tag, threadName, level, file, func, line, format, args);
    }

    /**
     * Logs go under the app files directory in galvilio/icblesdklogcache. The dmlogs and cache
     * subdirectories are created before ICLogger is initialised at Info level.
     */
    public static void Init(Context context) {
        String logPath = context.getFilesDir() + BASE_PATH + "icblesdklogcache";
        ICCacheManager.shared().setStringValue("log_path", logPath);

        ICCommon.mkdirs(logPath + DISK_CACHE_PATH);
        ICCommon.mkdirs(logPath + LOG_PATH);
        ICLogger.Init(logPath + DISK_CACHE_PATH, logPath + LOG_PATH, "ICLog", ICLogLevel.kLogLevelInfo, 10366976, false);
    }

    /**
     * Returns an empty string until a context is set.
     */
    public static String getLogPath() {
        if (ICConfigManager.shared().getContext() == null) {
            return "";
        }
        return ICCacheManager.shared().getStringValue("log_path");
    }

}
