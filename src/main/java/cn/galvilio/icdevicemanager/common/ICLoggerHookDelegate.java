package cn.galvilio.icdevicemanager.common;

/**
 * 日志钩子: receives every SDK log line, already formatted.
 */
public interface ICLoggerHookDelegate {
    /**
     * level is the ordinal of com.galvilio.logger.ICLogLevel (Verbose 0 .. Fatal 5).
     */
    void onReceiveHookLog(String category, String tag, String threadName, int level, String file, String func, Integer line, String msg);
}
