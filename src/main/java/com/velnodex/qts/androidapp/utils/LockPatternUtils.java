package com.velnodex.qts.androidapp.utils;

import android.app.KeyguardManager;
import android.content.Context;

/**
 * Tells whether the device has a secure lock screen. KeyguardManager does not say which kind of
 * lock is set, so a PIN, password or pattern each makes both checks true.
 */
public class LockPatternUtils {

    private final KeyguardManager keyguardManager;

    public LockPatternUtils(Context context) {
        keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
    }

    /**
     * True when a secure lock (PIN, password or pattern) is set.
     */
    public boolean isLockPasswordEnabled() {
        return isSecure();
    }

    /**
     * True when a secure lock (PIN, password or pattern) is set.
     */
    public boolean isLockPatternEnabled() {
        return isSecure();
    }

    private boolean isSecure() {
        return keyguardManager != null && keyguardManager.isKeyguardSecure();
    }
}
