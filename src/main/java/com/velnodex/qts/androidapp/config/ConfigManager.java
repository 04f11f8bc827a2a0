/*
 * Holds app configuration as one shared Properties object, read once from a config file in the
 * app's assets. getInstance(Resources) must run before the no-argument getInstance, which returns
 * null until then; later calls reuse the first instance and ignore the Resources passed in. A
 * separate static helper reads the installed package's version name.
 */
package com.velnodex.qts.androidapp.config;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * ConfigManager manages configuration values in the form of a singleton.
 *
 */

public class ConfigManager extends Properties {

    private static final long serialVersionUID = 331777486390614341L;

    public static final String DEFAULT_USERNAME = "default.username";
    public static final String DEFAULT_PASSWORD = "default.password";
    public static final String DEFAULT_SYNC_SERVER = "default.sync.server";

    protected final String CONFIG_FILE = "qts_androidapp.config";
    protected static ConfigManager cmInstance;

    public static ConfigManager getInstance(Resources resources) {

        // The file is loaded only on the first call; the instance is stored after construction
        // finishes, so the constructor's own null check still sees null.
        if (cmInstance == null)
            cmInstance = new ConfigManager(resources);

        return cmInstance;
    }

    public static ConfigManager getInstance() {

        return cmInstance;
    }

    /**
     * Reads configuration values from the config file in the assets.
     */
    protected ConfigManager(Resources resources) {

        if (cmInstance == null) {

            InputStream configInputStream = null;
            try {
                configInputStream = resources.getAssets().open(CONFIG_FILE);

                // load configuration property file
                load(configInputStream);

                Log.d("ConfigManager", "properties: " + this);
            }

            catch (IOException e) {
                // A missing or unreadable file is only logged, leaving an instance with no
                // properties instead of failing the call.
                Log.e("ConfigManager", String.valueOf(e.getMessage()));
            }

            finally {
                try {
                    if (configInputStream != null)
                        configInputStream.close();
                }
                catch (IOException e) { /* do nothing */ }
            }
        }
    }

    public static String getAppVersionName(Context context) {

        String versionName = "";
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {

        }

        // Returns an empty string when the package lookup fails.
        return versionName;
    }
}
