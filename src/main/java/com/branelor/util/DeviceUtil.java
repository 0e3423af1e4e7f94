/*
 * Hashes seven Build fields with SHA-256 into a 64-character lowercase hex string, which the tests
 * use as the prefix of the device's server topic.
 */
package com.branelor.util;

import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DeviceUtil {
    /**
     * Hex SHA-256 of the device's Build fields: the same on every call and after reinstalling.
     */
    public static String getDeviceHash() {
        String device = Build.MANUFACTURER + "/" + Build.MODEL + "/" + Build.BRAND + "/" + Build.DEVICE + "/"
                + Build.BOARD + "/" + Build.HARDWARE + "/" + Build.PRODUCT;
        try {
            StringBuilder hash = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(device.getBytes("UTF-8"))) {
                // Formatter adds 256 to a negative byte, so each of the 32 digest bytes becomes
                // exactly two hex digits.
                hash.append(String.format("%02x", b));
            }
            return hash.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // Every Java platform must provide SHA-256 and UTF-8, so these checked exceptions are
            // wrapped unchecked rather than declared.
            throw new IllegalStateException(e);
        }
    }
}
