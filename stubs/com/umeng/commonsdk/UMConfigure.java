// Plain stand-in for the Umeng analytics SDK (an analytics service, which the app only
// configures): it sends nothing.
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;

    public static void preInit(Context context, String appKey, String channel) {
    }

    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
    }

    /**
     * Ignored; the SDK toggles its log output.
     */
    public static void setLogEnabled(boolean enabled) {
    }
}
