/*
 * Accepts a website if it matches Android's Patterns.WEB_URL or the inherited CUSTOM_WEB_URL
 * pattern.
 */
package com.velnodex.qts.androidapp.utils;

import android.util.Patterns;

import com.velnodex.qts.androidapp.interfaces.IWebURLCustomPatterns;

public class WebsiteUtil implements IWebURLCustomPatterns {

    public static boolean isValidWebsite(String website, boolean mandatory) {

        // Empty or null passes only when optional: (null, false) gives true, ("", true) gives
        // false.
        if(!mandatory && (website == null || website.isEmpty())) return true;
        if(website == null || website.isEmpty()) return false;

        return Patterns.WEB_URL.matcher(website).matches() || CUSTOM_WEB_URL.matcher(website).matches();
    }

}
