/*
 * Gives the device maker and model joined by a single space.
 */
package com.branelor.util;

import android.os.Build;

public class ConnectionUtil {
    public static String getMakeAndModel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
}
