package com.eldatec.libs.core;

import android.util.Log;

import java.util.IllegalFormatException;

/**
 * Log lines of the billing and analytics libraries, tagged with the caller's class name. The message is a format
 * string when arguments follow it.
 */
public class Logger {
    private static volatile boolean enabled = true;

    public static void setEnabled(boolean enabled) {
        Logger.enabled = enabled;
    }

    public static void log(Object caller, String message, Object... args) {
        if (enabled) Log.d(tag(caller), format(message, args));
    }

    public static void warn(Object caller, String message, Object... args) {
        if (enabled) Log.w(tag(caller), format(message, args));
    }

    public static void warn(Object caller, Throwable throwable) {
        if (enabled) Log.w(tag(caller), throwable);
    }

    private static String tag(Object caller) {
        Class<?> type = caller instanceof Class ? (Class<?>) caller : caller == null ? Logger.class : caller.getClass();
        return type.getSimpleName().isEmpty() ? type.getName() : type.getSimpleName();
    }

    private static String format(String message, Object... args) {
        if (message == null || args == null || args.length == 0) return String.valueOf(message);
        try {
            return String.format(message, args);
        } catch (IllegalFormatException e) {
            return message;
        }
    }
}
