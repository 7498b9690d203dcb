package cn.galvilio.icdevicemanager.manager.err;

import cn.galvilio.icdevicemanager.common.ICLoggerHandler;

public class ICErrorManager implements ICUncaughtExceptionHandler {
    private static ICErrorManager errorManager;
    private static final Integer lock = 1;
    /** The default handler it replaced, which still handles every uncaught exception after it. */
    private Thread.UncaughtExceptionHandler previousHandler;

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
                // Installed once, on the first call to shared(), in front of any existing default
                // handler for all threads in the process.
                errorManager.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
                Thread.setDefaultUncaughtExceptionHandler(errorManager);
            }
        }
        return errorManager;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        ICLoggerHandler.logFatal("ICDMGR", "Fatal Error: " + throwable.toString());
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }
    public static String getErrorStringByCode(ICErrorCode code) {
        return "";
    }
}
