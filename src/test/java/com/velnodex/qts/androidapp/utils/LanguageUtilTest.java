/*
 * Checks the conversions LanguageUtil makes from survey language codes. A code becomes a Locale,
 * the index of an app translation, or a path prefix for the website. An empty or null code falls
 * back to the device locale.
 */
package com.velnodex.qts.androidapp.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Survey language codes to locales, translation and website language choice. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LanguageUtilTest {

    @Test
    public void languageCodeWithOptionalRegionGivesLocale() {
        assertEquals(new Locale("fr"), LanguageUtil.createLocaleByLanguage("fr"));
        assertEquals(new Locale("pt", "BR"), LanguageUtil.createLocaleByLanguage("pt-BR"));
        // A hyphen and an underscore both separate the region from the language.
        assertEquals(new Locale("pt", "BR"), LanguageUtil.createLocaleByLanguage("pt_BR"));
    }

    @Test
    public void emptyLanguageGivesDeviceLocale() {
        assertEquals(Locale.getDefault(), LanguageUtil.createLocaleByLanguage(""));
        // Null is handled like the empty string.
        assertEquals(Locale.getDefault(), LanguageUtil.createLocaleByLanguage(null));
    }

    @Test
    public void translationsAreOrderedEnEsFrPtWithEnglishForOthers() {
        assertEquals(0, LanguageUtil.translationIndex("en"));
        assertEquals(1, LanguageUtil.translationIndex("es"));
        assertEquals(2, LanguageUtil.translationIndex("fr"));
        // A code with a region still finds its translation, at index 3.
        assertEquals(3, LanguageUtil.translationIndex("pt-BR"));
        // Languages without a translation fall back to index 0.
        assertEquals(0, LanguageUtil.translationIndex("de"));
    }

    @Test
    public void websitePrefixOnlyForSpanishPortugueseAndFrench() {
        assertEquals("es/", LanguageUtil.websiteLanguagePrefix("es"));
        assertEquals("pt/", LanguageUtil.websiteLanguagePrefix("pt"));
        assertEquals("fr/", LanguageUtil.websiteLanguagePrefix("fr"));
        // English and unsupported languages both give an empty prefix, not "en/".
        assertEquals("", LanguageUtil.websiteLanguagePrefix("en"));
        assertEquals("", LanguageUtil.websiteLanguagePrefix("de"));
    }
}
