package cn.galvilio.icdevicemanager.manager.err;

import cn.galvilio.icdevicemanager.common.ICLoggerHandler;

public class ICErrorManager implements ICUncaughtExceptionHandler {
    private static ICErrorManager errorManager;
    private static final Integer lock = 1;

    /**
     * Code and message are not used; every factory returns an empty Exception.
     */
    public static Exception createError(ICErrorCode code) {
        return new Exception();
    }

    public static Exception createSystemError(int code, String msg) {
        return new Exception();
    }

    public static Exception createCustomError(int code, String msg) {
        return new Exception();
    }

    public static ICErrorManager shared() {
        synchronized (lock) {
            if (errorManager == null) {
                errorManager = new ICErrorManager();
                // Installed once, on the first call to shared(), replacing any existing default
                // handler for all threads in the process.
                Thread.setDefaultUncaughtExceptionHandler(errorManager);
            }
        }
        return errorManager;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        ICLoggerHandler.logFatal("ICDMGR", "Fatal Error: " + throwable.toString());

    }
    public static String getErrorStringByCode(ICErrorCode code) {
        return "";
    }
}
