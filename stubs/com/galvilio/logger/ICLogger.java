// Stand-in for the device maker's logger library (com.galvilio.logger), which cannot be had: a
// small logger that writes each line to android.util.Log and appends it to <logPath>/<prefix>.log.
package com.galvilio.logger;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class ICLogger {
    private static ICLogLevel s_level = ICLogLevel.kLogLevelInfo;
    private static File s_file = null;

    /**
     * Only logPath, prefix and level are used: there is no disk cache and no size limit.
     */
    public static synchronized void Init(String diskCachePath, String logPath, String prefix, ICLogLevel level, int maxSize, boolean flag) {
        s_level = level;
        s_file = new File(logPath, prefix + ".log");
    }

    /**
     * Lines below the Init level are dropped. Before Init, lines at Info or above go to
     * android.util.Log only. format is applied only when args are given; a format that does not
     * fit its args is written as it is, followed by the args.
     */
    public static synchronized void Log(String category, String tag, String threadName, ICLogLevel level, String file, String func, Integer line, String format, Object... args) {
        if (level.ordinal() < s_level.ordinal()) {
            return;
        }
        String msg = format;
        if (args != null && args.length > 0) {
            try {
                msg = String.format(format, args);
            } catch (Exception e) {
                msg = format + " " + Arrays.toString(args);
            }
        }
        String text = String.format(Locale.US, "[%s][%s:%s:%d][%s] %s", threadName, file, func, line, tag, msg);
        Log.println(priority(level), category, text);

        if (s_file == null) {
            return;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        try (FileWriter writer = new FileWriter(s_file, true)) {
            writer.write(time + " " + level.name().substring("kLogLevel".length()).charAt(0) + "/" + category + " " + text + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static int priority(ICLogLevel level) {
        switch (level) {
            case kLogLevelVerbose:
                return Log.VERBOSE;
            case kLogLevelDebug:
                return Log.DEBUG;
            case kLogLevelInfo:
                return Log.INFO;
            case kLogLevelWarn:
                return Log.WARN;
            case kLogLevelError:
                return Log.ERROR;
            default:
                return Log.ASSERT;
        }
    }
}
