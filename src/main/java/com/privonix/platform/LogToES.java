/*
 * Supplies the fixed log folder that init appends to the external-storage root.
 */
package com.privonix.platform;

public class LogToES {
    private static final String LOG_DIR = "/yysdk/logs";

    public static String getLogPath() {
        return LOG_DIR;
    }
}
