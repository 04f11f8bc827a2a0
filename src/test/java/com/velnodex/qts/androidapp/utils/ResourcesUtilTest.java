/*
 * Calls ResourcesUtil.setResourcesLocaleForSurveyLanguage on the test application. It then reads
 * the first locale of the application's resources configuration to see which locale the resources
 * now use.
 */
package com.velnodex.qts.androidapp.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The survey language sets the locale that resources are read in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesUtilTest {

    private static Locale resourcesLocale(Application app) {
        return app.getResources().getConfiguration().getLocales().get(0);
    }

    @Test
    public void surveyLanguageBecomesResourcesLocale() {
        Application app = RuntimeEnvironment.getApplication();
        ResourcesUtil.setResourcesLocaleForSurveyLanguage(app, "fr");
        // Only the language is compared, since a plain code sets no region.
        assertEquals("fr", resourcesLocale(app).getLanguage());
        ResourcesUtil.setResourcesLocaleForSurveyLanguage(app, "pt-BR");
        // A second call replaces the first, and the region is kept, so "pt-BR" becomes language pt
        // with country BR.
        assertEquals(new Locale("pt", "BR"), resourcesLocale(app));
    }

    @Test
    public void emptySurveyLanguageRestoresDeviceLanguage() {
        Application app = RuntimeEnvironment.getApplication();
        ResourcesUtil.setResourcesLocaleForSurveyLanguage(app, "fr");
        // An empty language after a French one undoes the earlier setting instead of keeping it.
        ResourcesUtil.setResourcesLocaleForSurveyLanguage(app, "");
        assertEquals(Locale.getDefault().getLanguage(), resourcesLocale(app).getLanguage());
    }
}
