package com.velnodex.qts.androidapp.launch.signup;

import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.TimeZone;

/**
 * Values of the sign-up request (rt=23) that are derived rather than typed by the user.
 */
public final class SignUpHelper {

    private static final String TAG = "SignUpHelper";

    private SignUpHelper() {
    }

    /**
     * Token tying the sign-up to this device: the lower-case hex SHA-256 of the e-mail address
     * followed by the device id. Returns "" if SHA-256 is unavailable.
     */
    public static String generateToken(String email, String deviceId) {
        String input = (email == null ? "" : email) + (deviceId == null ? "" : deviceId);
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, e.getMessage(), e);
            return "";
        }
    }

    /**
     * The device's time zone id, e.g. "America/Toronto".
     */
    public static String getTimezone() {
        return TimeZone.getDefault().getID();
    }
}
