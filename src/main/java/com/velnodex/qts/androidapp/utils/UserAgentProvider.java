/*
 * Builds a user-agent string from the app's package name and version, the OS name, the Android
 * release, the locale, build details and the screen size, and caches it. getInstance keeps one
 * shared instance holding the Context from its first call. get builds the string on first use and
 * returns the same string afterwards.
 */
package com.velnodex.qts.androidapp.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;

public class UserAgentProvider
{

    /**
     * Used only to read resources, package information and the package name when the string is
     * built.
     */
    Context application;

    protected UserAgentProvider(Context app)
    {
        application = app;
    }

    protected static UserAgentProvider instance;

    public static UserAgentProvider getInstance(Context context)
    {
        // Later calls return the existing instance and ignore the Context they pass.
        if (instance == null)
        {
            instance = new UserAgentProvider(context);
        }
        return instance;
    }

    /**
     * Declared volatile so that the unlocked null check in get sees a fully assigned string once
     * another thread has built it.
     */
    volatile String userAgent;

    public String get()
    {

        if (userAgent == null)
        {
            synchronized (UserAgentProvider.class)
            {
                // Checked again under the lock so that threads waiting on the lock do not rebuild
                // the string after the first thread has set it.
                if (userAgent == null)
                {
                    userAgent = createUserAgentString();
                }
            }
        }
        return userAgent;
    }

    private String createUserAgentString()
    {
        // screen dimensions
        DisplayMetrics displaymetrics = application.getResources().getDisplayMetrics();
        Configuration configuration = application.getResources().getConfiguration();

        // whether screen is landscape orientation
        boolean isLandScape = (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE ? true : false);
        // screen height and width in pixels
        int width = isLandScape ? displaymetrics.widthPixels : displaymetrics.heightPixels;
        // In landscape, width and height keep the metric values; in portrait they are swapped. The
        // format prints height before width.
        int height = isLandScape ? displaymetrics.heightPixels : displaymetrics.widthPixels;

        String packageName = "";
        // Both stay empty if the package lookup throws NameNotFoundException, so the string then
        // starts with "/".
        String version = "";
        try
        {
            PackageInfo info = application.getPackageManager().getPackageInfo(application.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            packageName = info.packageName;
            version = info.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // leave package name and version empty
        }

        // eg: package/version (Linux; U; Android release; lang-country; model Build/id;
        // brand) heightXwidth manufacturer model
        String userAgentString = String.format("%1$s/%2$s (%3$s; U; Android %4$s; %5$s-%6$s; %12$s Build/%7$s; %8$s) %9$dX%10$d %11$s %12$s", packageName,
                version, System.getProperty("os.name", "Linux"), android.os.Build.VERSION.RELEASE, configuration.locale.getLanguage().toLowerCase(),
                configuration.locale.getCountry().toLowerCase(), android.os.Build.ID, android.os.Build.BRAND,
                height, width, android.os.Build.MANUFACTURER, android.os.Build.MODEL);

        // Locale language and country are lowercased, so the string carries a pair such as
        // "en-us".
        return userAgentString;
    }

}
