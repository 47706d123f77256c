/*
 * Writes the device maker, model and Android release to AppLog once per process.
 */
package com.brisarix.vpnservice.util;

import android.os.Build;

import com.brisarix.vpnservice.logger.AppLog;

/**
 * Logs the device once, for the logs drawer.
 */
public class LogUtils {
    private static boolean initialized;

    public static synchronized void init() {
        // The class lock keeps concurrent callers from writing the line twice.
        if (initialized) {
            return;
        }
        initialized = true;
        AppLog.logInfo(Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE);
    }
}
