package com.velnodex.qts.androidapp.interfaces;

import java.util.regex.Pattern;

/**
 * Website pattern checked beside android.util.Patterns.WEB_URL.
 */
public interface IWebURLCustomPatterns {

    /**
     * An optional http, https or ftp scheme, then a host name of dot-separated labels ending in a
     * label of two or more letters, an IPv4 address or "localhost", an optional port and an
     * optional path, query and fragment without spaces. Case-insensitive.
     */
    Pattern CUSTOM_WEB_URL = Pattern.compile(
            "^(?:(?:https?|ftp)://)?"
                    + "(?:(?:[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\\.)+[a-z]{2,}"
                    + "|(?:\\d{1,3}\\.){3}\\d{1,3}"
                    + "|localhost)"
                    + "(?::\\d{1,5})?"
                    + "(?:[/?#]\\S*)?$",
            Pattern.CASE_INSENSITIVE);
}
