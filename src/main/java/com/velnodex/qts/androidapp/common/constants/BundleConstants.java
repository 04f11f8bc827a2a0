/*
 * Holds one string key for bundle data, named for the first run.
 */
package com.velnodex.qts.androidapp.common.constants;

public class BundleConstants {
    public static final String FIRST_RUN = "firstRUN";
}
