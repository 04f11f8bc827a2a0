package com.velnodex.qts.androidapp.utils;

import android.content.Context;

import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.data.dao.SurveyElementAnswer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class containing util methods and/or data for E-mail input.
 */
public class EmailUtil {
    public static boolean isValidEmail(String target, boolean strict) {
        if (!strict && (target == null || target.isEmpty())) {
            return true;
        } else {
            String emailPattern = "^[-!#$%&'*+/0-9=?A-Z^_a-z{|}~](\\.?[-!#$%&'*+/0-9=?A-Z^_a-z{|}~])*@[a-zA-Z0-9](-?[a-zA-Z0-9])*(\\.[a-zA-Z0-9](-?[a-zA-Z0-9])*)+$";
            Pattern pattern = Pattern.compile(emailPattern);
            Matcher matcher = pattern.matcher(target);
            int i = 0;
            while (matcher.find()) {
                i++;
            }
            return (i > 0);
        }
    }

    /**
     * Combine all possible email domains in a single list.
     *
     * @param context          android context
     * @param additionalValues Array of additional possible
     *                         {@link com.velnodex.qts.androidapp.data.dao.SurveyElementAnswer
     *                         SurveyElementAnswer}s
     * @return list with all possible email domains
     */
    public static List<String> getAllShortcuts(Context context, SurveyElementAnswer[] additionalValues) {
        // Resource domains come first in resource order, then new additional values in their given
        // order. additionalValues must be non-null. Duplicates are dropped by exact,
        // case-sensitive match, but repeats inside the resource array are kept.
        List<String> shortcuts = new ArrayList<>();
        Collections.addAll(shortcuts, getEmailDomainsArray(context));

        for (SurveyElementAnswer value : additionalValues) {
            String domain = value.getValue();
            if (!shortcuts.contains(domain)) {
                shortcuts.add(domain);
            }
        }

        return shortcuts;
    }

    /**
     * Get an array containing all domains from the email_domain_shortcuts_all string array in the
     * xml resources.
     *
     * @param context android context
     * @return all domains from the email_domain_shortcuts_all string array in the xml resources
     */
    private static String[] getEmailDomainsArray(Context context) {
        return context.getResources().getStringArray(R.array.email_domain_shortcuts_all);
    }

    /**
     * Get an array containing the domains from the email_domain_shortcuts_top4 string
     * array in the xml resources.
     *
     * @param context android context
     * @return the domains from the email_domain_shortcuts_top4 string array in the
     * xml resources
     */
    public static String[] getTop4EmailDomainsArray(Context context) {
        return context.getResources().getStringArray(R.array.email_domain_shortcuts_top4);
    }
}
