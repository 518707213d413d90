/*
 * Gates android.util.Log behind one static flag shared by every caller in the process; the flag
 * starts false, so nothing is logged until something sets it.
 */
package net.zenretia.hardware.utils;

import android.util.Log;

/**
 * 日志工具，只在 logEnabled 时输出
 */
public class LogUtils {
    public static boolean logEnabled;

    public static void d(String tag, String msg) {
        if (logEnabled) {
            Log.d(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (logEnabled) {
            Log.e(tag, msg);
        }
    }
}
