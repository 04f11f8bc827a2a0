package com.velnodex.qts.androidapp.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

/**
 * Sets the locale that resource strings are read in.
 */
public final class ResourcesUtil {

    private ResourcesUtil() {
    }

    /**
     * Sets the locale of the context's Resources to the survey language (e.g. "fr", "pt-BR"), so
     * strings read afterwards are in that language. An empty language uses the device language.
     */
    public static void setResourcesLocaleForSurveyLanguage(Context context, String language) {
        if (context == null) {
            return;
        }
        Resources resources = context.getResources();
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(LanguageUtil.createLocaleByLanguage(language));
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}
