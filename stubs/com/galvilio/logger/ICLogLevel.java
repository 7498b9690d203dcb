// Stand-in for the device maker's logger library (com.galvilio.logger), which cannot be had.
package com.galvilio.logger;

/**
 * Ordered from least to most severe; ICLogger drops lines below its Init level.
 */
public enum ICLogLevel {
    kLogLevelVerbose,
    kLogLevelDebug,
    kLogLevelInfo,
    kLogLevelWarn,
    kLogLevelError,
    kLogLevelFatal,
}
