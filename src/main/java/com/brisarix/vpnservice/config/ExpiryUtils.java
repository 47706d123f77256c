/*
 * Compares a stored expiry time in milliseconds with the current clock.
 */
package com.brisarix.vpnservice.config;

/**
 * Tells whether the account's expiry time has passed.
 */
public class ExpiryUtils {

    /** True when a time is set (above 0) and lies in the past. */
    public static boolean isExpired(long millis) {
        // Zero or a negative value means no expiry, so it never counts as expired.
        return millis > 0 && millis < System.currentTimeMillis();
    }
}
