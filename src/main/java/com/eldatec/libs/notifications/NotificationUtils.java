/*
 * Notification helpers: one checks through reflection whether the app's notification-posting
 * operation is allowed, and the other supplies a fixed PendingIntent flag.
 */
package com.eldatec.libs.notifications;

import android.app.AppOpsManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class NotificationUtils {
    @SuppressWarnings("WeakerAccess")
    private static final String CHECK_OP_NO_THROW = "checkOpNoThrow";
    @SuppressWarnings("WeakerAccess")
    private static final String OP_POST_NOTIFICATION = "OP_POST_NOTIFICATION";

    public static boolean areNotificationsEnabled(final Context context) {
        AppOpsManager mAppOps = (AppOpsManager)context.getSystemService(Context.APP_OPS_SERVICE);
        ApplicationInfo appInfo = context.getApplicationInfo();
        String pkg = context.getApplicationContext().getPackageName();
        int uid = appInfo.uid;

        try {
            Class<?> appOpsClass = Class.forName(AppOpsManager.class.getName());
            Method checkOpNoThrowMethod = appOpsClass.getMethod(CHECK_OP_NO_THROW, Integer.TYPE, Integer.TYPE, String.class);
            Field opPostNotificationValue = appOpsClass.getDeclaredField(OP_POST_NOTIFICATION);

            // The field is static, so the argument to get is ignored and the field's own value is
            // read.
            int value = (int) opPostNotificationValue.get(Integer.class);
            // Returns true only when the check reports MODE_ALLOWED; any other mode gives false.
            return ((int) checkOpNoThrowMethod.invoke(mAppOps, value, uid, pkg) == AppOpsManager.MODE_ALLOWED);
        } catch (ClassNotFoundException | NoSuchMethodException
                | NoSuchFieldException | InvocationTargetException
                | IllegalAccessException | RuntimeException e) {
            // Any failure of the reflective lookup or call is treated as notifications being
            // enabled.
            return true;
        }
    }

    @SuppressWarnings("SameReturnValue")
    public static int getPendingIntentFlag() {
        return PendingIntent.FLAG_IMMUTABLE;
    }
}
