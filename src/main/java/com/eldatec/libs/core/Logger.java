package com.eldatec.libs.core;

import android.util.Log;

import java.util.IllegalFormatException;

/**
 * Log lines of the billing and analytics libraries, tagged with the caller's class name. The message is a format
 * string when arguments follow it; a Throwable as the last argument is logged with its stack trace. log lines are
 * off until setEnabled(true) (the billing wrappers turn them on in debug); warnings always go out.
 */
public class Logger {
    private static volatile boolean enabled = false;

    public static void setEnabled(boolean enabled) {
        Logger.enabled = enabled;
    }

    public static void log(Object caller, String message, Object... args) {
        if (enabled) Log.d(tag(caller), format(message, args), thrown(args));
    }

    public static void warn(Object caller, String message, Object... args) {
        Log.w(tag(caller), format(message, args), thrown(args));
    }

    public static void warn(Object caller, Throwable throwable) {
        Log.w(tag(caller), throwable);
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

    private static Throwable thrown(Object... args) {
        Object last = args == null || args.length == 0 ? null : args[args.length - 1];
        return last instanceof Throwable ? (Throwable) last : null;
    }
}
