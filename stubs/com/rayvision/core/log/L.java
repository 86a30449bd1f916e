/*
 * Joins parts with spaces and logs them through android.util.Log.i; i2 just calls i.
 */
package com.rayvision.core.log;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Stand-in for the maker's logging library, which no registry serves: writes to android.util.Log.
 */
public class L {

    public static void i(String tag, Object... parts) {
        Log.i(tag, join(parts));
    }

    public static void i2(String tag, Object... parts) {
        i(tag, parts);
    }

    public static String getExceptionString(Throwable e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    private static String join(Object... parts) {
        StringBuilder builder = new StringBuilder();
        for (Object part : parts) {
            if (builder.length() > 0) builder.append(' ');
            builder.append(part);
        }
        return builder.toString();
    }
}
