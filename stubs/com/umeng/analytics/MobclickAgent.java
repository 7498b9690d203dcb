// Plain stand-in for the Umeng analytics SDK (an analytics service, which the app only
// configures): it sends nothing.
package com.umeng.analytics;

public class MobclickAgent {
    public enum PageMode { AUTO }

    /**
     * Does nothing; the SDK records the mode.
     */
    public static void setPageCollectionMode(PageMode mode) {
    }
}
