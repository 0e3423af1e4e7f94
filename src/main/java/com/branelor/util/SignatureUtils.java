/*
 * Computes a keyed SHA-1 signature over a string, encoding both the data and the key as UTF-8.
 */
package com.branelor.util;

import android.util.Base64;

import java.security.SignatureException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SignatureUtils {
    /**
     * RFC 2104 HMAC-SHA1 of data with key, Base64 without line breaks.
     */
    public static String sign(String data, String key) throws SignatureException {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
            // The 20-byte MAC becomes 28 Base64 characters ending in one "=".
            return Base64.encodeToString(mac.doFinal(data.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            // Every failure, a null argument included, surfaces as a SignatureException that
            // carries the original message text.
            throw new SignatureException("Failed to generate HMAC: " + e.getMessage());
        }
    }
}
