package com.velnodex.qts.androidapp.utils;

import android.content.Context;
import android.text.TextUtils;

import com.velnodex.qts.androidapp.MainActivity;
import com.velnodex.qts.androidapp.QuickTapSurvey;
import com.velnodex.qts.androidapp.R;

import java.util.Locale;

/**
 * Language and locale choice: the device language, survey language codes and texts that depend
 * on the language.
 */
public final class LanguageUtil {

    /** Language order of the translation arrays in utils.xml. */
    private static final String[] TRANSLATED_LANGUAGES = {"en", "es", "fr", "pt"};

    private static final String WEBSITE_URL = "https://www.formvendor.example/";
    private static final String TERMS_PATH = "terms-and-conditions";
    private static final String PRIVACY_POLICY_PATH = "privacy-policy";

    private LanguageUtil() {
    }

    /**
     * Returns the device locale.
     */
    public static Locale getCurrentLocaleOnDevice() {
        return Locale.getDefault();
    }

    /**
     * Returns the device language code, e.g. "en".
     */
    public static String getCurrentLanguageOnDevice() {
        return getCurrentLocaleOnDevice().getLanguage();
    }

    /**
     * Makes a locale from a language code, with an optional region after '-' or '_' ("pt-BR",
     * "pt_BR"). An empty code gives the device locale.
     */
    public static Locale createLocaleByLanguage(String language) {
        if (TextUtils.isEmpty(language) || TextUtils.isEmpty(language.trim())) {
            return getCurrentLocaleOnDevice();
        }
        String[] parts = language.trim().split("[-_]");
        if (parts.length > 1) {
            return new Locale(parts[0].toLowerCase(Locale.ROOT), parts[1].toUpperCase(Locale.ROOT));
        }
        return new Locale(parts[0].toLowerCase(Locale.ROOT));
    }

    /**
     * Sets the application resources back to the app language (MainActivity.appCurrentLang,
     * the device language), undoing a survey language set earlier.
     */
    public static void updateSystemResourceWithCurrentLanguage() {
        ResourcesUtil.setResourcesLocaleForSurveyLanguage(QuickTapSurvey.getAppContext(), MainActivity.appCurrentLang);
    }

    /**
     * Returns the "Reset" button label in the given language (en, es, fr or pt; others get
     * English).
     */
    public static String getResetInTranslation(String language) {
        return QuickTapSurvey.getAppContext().getResources()
                .getStringArray(R.array.utils_reset_translations)[translationIndex(language)];
    }

    /**
     * Returns the "Done" button label in the given language (en, es, fr or pt; others get
     * English).
     */
    public static String getDoneInTranslation(String language) {
        return QuickTapSurvey.getAppContext().getResources()
                .getStringArray(R.array.utils_done_translations)[translationIndex(language)];
    }

    /**
     * Returns HTML text with links to the terms of use and the privacy policy, in the website
     * language matching the device language.
     */
    public static String getTermsAndPolicyLink() {
        Context context = QuickTapSurvey.getAppContext();
        String base = WEBSITE_URL + websiteLanguagePrefix(getCurrentLanguageOnDevice());
        return context.getString(R.string.utils_terms_and_policy_link,
                base + TERMS_PATH, base + PRIVACY_POLICY_PATH);
    }

    /**
     * Index of the language in the translation arrays; 0 (English) for any other language.
     */
    static int translationIndex(String language) {
        String code = createLocaleByLanguage(language).getLanguage();
        for (int i = 0; i < TRANSLATED_LANGUAGES.length; i++) {
            if (TRANSLATED_LANGUAGES[i].equals(code)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Path prefix of the website pages: "es/", "pt/" or "fr/", and "" for any other language.
     */
    static String websiteLanguagePrefix(String language) {
        if (language.startsWith("es") || language.startsWith("pt") || language.startsWith("fr")) {
            return language.substring(0, 2) + "/";
        }
        return "";
    }
}
