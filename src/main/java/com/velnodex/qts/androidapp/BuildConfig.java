package com.velnodex.qts.androidapp;

/**
 * Build constants, as the Android build would generate them. This build is a debug build:
 * Stetho and request logging are on (see QuickTapSurvey and ConnectionManager).
 */
public final class BuildConfig {
    public static final String BUILD_TYPE = "debug";
}
