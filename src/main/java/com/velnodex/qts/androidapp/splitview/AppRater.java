/*
 * Decides whether to prompt the user to rate the app, and runs that prompt as two chained dialogs.
 * A launch counter and a "don't show again" flag live in the "app_rater" SharedPreferences. The
 * launch and dialog callers update them through initLaunchCount, incrementLaunchCount and
 * resetLaunchCount. showAppExperienceDialog shows the first dialog only when the flag is unset,
 * the counter has reached the trigger, and some survey in the database holds enough responses. Its
 * positive answer opens showRateDialog, and its negative answer opens the feedback screen. Each
 * button outcome then sets the flag, resets the counter, or leaves both alone.
 */
package com.velnodex.qts.androidapp.splitview;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.Button;
import android.widget.LinearLayout;

import com.crashlytics.android.Crashlytics;
import com.velnodex.qts.androidapp.MainActivity;
import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.data.DatabaseHelper;
import com.velnodex.qts.androidapp.data.dao.Survey;
import com.velnodex.qts.androidapp.enums.FeedbackSource;
import com.velnodex.qts.androidapp.splitview.phone.MenuActions;
import com.velnodex.qts.androidapp.utils.DeviceUtil;
import com.velnodex.qts.androidapp.utils.LanguageUtil;

import java.util.List;
import java.util.Locale;

public class AppRater {
    public final static String PREFERENCES_NAME = "app_rater";
    public final static String LAUNCH_COUNT_KEY = "launch_count";
    public final static String DONT_SHOW_AGAIN_KEY = "dont_show_again";
    /**
     * A single survey must hold at least this many responses before the prompt can appear.
     */
    public final static int SURVEY_RESPONSES_TRIGGER = 10;
    /**
     * Serves both as the threshold and as the default count when no value is stored, so a missing
     * key counts as already eligible.
     */
    private final static int LAUNCH_COUNT_TRIGGER = 5;
    public final static String GOOGLE_PLAY_STORE_URL = "market://details?id=com.velnodex.qts.androidapp&feature=nav_result#?t=W251bGwsMSwxLDMsImNvbS50YWJibGVkYWJibGUucXRzLmFuZHJvaWRhcHAiXQ..";
    public final static String GOOGLE_PLAY_STORE_URL_SIMPLE = "market://details?id=";
    public final static String AMAZON_APP_STORE_URL = "http://www.amazon.com/review/create-review/ref=cm_cr_dp_no_rvw_e?ie=UTF8&asin=B00B1DRUHG&channel=detail-glance&nodeID=2350149011&store=mobile-apps";

    public AppRater() {

    }

    public static void showAppExperienceDialog(final Context mContext) {
        final SharedPreferences preferences = mContext.getSharedPreferences(PREFERENCES_NAME, 0);

        // Get values from SharedPreferences
        final boolean dontShowAgain = preferences.getBoolean(DONT_SHOW_AGAIN_KEY, false);
        // A missing key reads as 5, which meets the trigger at once.
        final int launchCount = preferences.getInt(LAUNCH_COUNT_KEY, LAUNCH_COUNT_TRIGGER);

        // force locale language
        Configuration config = mContext.getResources().getConfiguration();
        // The locale is forced before any dialog string is read, so titles and labels follow the
        // in-app language rather than the device language.
        Locale curLocale = LanguageUtil.createLocaleByLanguage(MainActivity.appCurrentLang);
        config.setLocale(curLocale);
        mContext.getResources().updateConfiguration(config, null);

        // All three must hold. For example, count 5 with the flag unset but no survey at 10
        // responses shows nothing, and the count is left unchanged.
        if (!dontShowAgain && launchCount >= LAUNCH_COUNT_TRIGGER && checkIsResponsesReached(mContext)) {
            final AlertDialog dialog = new AlertDialog.Builder(mContext, R.style.StackedAlertDialogStyle).create();
            // Touching outside the dialog cancels it, which triggers the cancel listener below and
            // resets the count.
            dialog.setCanceledOnTouchOutside(true);

            dialog.setTitle(mContext.getResources().getString(R.string.app_experience_title));

            // OK Button
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, mContext.getResources().getString(R.string.app_experience_button_positive), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only the rating dialog follows the positive answer; the count and flag are
                    // not touched here.
                    showRateDialog(mContext);
                }
            });

            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, mContext.getResources().getString(R.string.app_experience_button_negative), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Tags the feedback with a tablet or phone source so feedback can be told
                    // apart by device type.
                    if (DeviceUtil.isTablet(mContext)) {
                        MenuActions.showFeedback(mContext, FeedbackSource.ANDROID_TABLET_APP_RATING.getValue());
                    } else {
                        MenuActions.showFeedback(mContext, FeedbackSource.ANDROID_PHONE_APP_RATING.getValue());
                    }
                }
            });

            // Cancel listener
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Reset launch count when dismissed
                    resetLaunchCount(mContext);
                }
            });

            // The dialog must be shown before getButton returns the button views, so all restyling
            // comes after this call.
            dialog.show();

            // change buttons
            Button dialogOK = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            Button dialogNegative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            Button dialogNeutral = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            LinearLayout parent = (LinearLayout) dialogOK.getParent();
            // Stacks the buttons vertically and colours them, so long localized labels are not
            // squeezed side by side.
            parent.setOrientation(LinearLayout.VERTICAL);
            dialogOK.setTextColor(mContext.getResources().getColor(R.color.qts_blue));
            dialogNegative.setTextColor(mContext.getResources().getColor(R.color.qts_blue));
            dialogNeutral.setTextColor(mContext.getResources().getColor(R.color.qts_blue));
        }
    }

    /**
     * Shows the actual rating request with three choices: rate, don't ask again, or remind me
     * later. One editor is created up front and shared by the click listeners.
     */
    private static void showRateDialog(final Context mContext) {
        // Initialize preferences editor
        final SharedPreferences.Editor preferencesEditor = mContext.getSharedPreferences(PREFERENCES_NAME, 0).edit();

        final AlertDialog rateDialog = new AlertDialog.Builder(mContext, R.style.StackedAlertDialogStyle).create();

        rateDialog.setTitle(mContext.getResources().getString(R.string.rate_qts_title));
        rateDialog.setMessage(mContext.getResources().getString(R.string.rate_qts_message));

        // OK Button
        rateDialog.setButton(AlertDialog.BUTTON_POSITIVE, mContext.getResources().getString(R.string.rate_qts_title), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Launch Google Play Store URL
                new MainActivity().getClass().getPackage().getName();
                try {
                    // Opens the store page for the running package name through a market URI.
                    mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(GOOGLE_PLAY_STORE_URL_SIMPLE + mContext.getPackageName())));

                    // Set dont_show_again to true so never shows again
                    preferencesEditor.putBoolean("dont_show_again",true);
                    preferencesEditor.apply();

                } catch (ActivityNotFoundException e) {
                    // No store app handled the URI. The failure is reported to Crashlytics and the
                    // dialog still closes below.
                    Crashlytics.log("Unable to open market app for rating");
                    Crashlytics.logException(e);
                }

                rateDialog.dismiss();
            }
        });

        // Dont Ask Again Button
        rateDialog.setButton(AlertDialog.BUTTON_NEGATIVE, mContext.getResources().getString(R.string.rate_button_dont_ask), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                preferencesEditor.putBoolean(DONT_SHOW_AGAIN_KEY, true);
                // Uses commit, which writes synchronously, unlike the apply used elsewhere in this
                // class.
                preferencesEditor.commit();
                rateDialog.dismiss();
            }
        });

        // Remind Me Later Button
        rateDialog.setButton(AlertDialog.BUTTON_NEUTRAL, mContext.getResources().getString(R.string.rate_button_remind_me_later), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                rateDialog.dismiss();
                // Setting the count to 0 means five incrementLaunchCount calls (0→5) are needed
                // before the prompt can show again.
                AppRater.resetLaunchCount(mContext);
            }
        });

        rateDialog.show();

        Button dialogOK = rateDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button dialogNegative = rateDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        Button dialogNeutral = rateDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        LinearLayout parent = (LinearLayout) dialogOK.getParent();
        parent.setOrientation(LinearLayout.VERTICAL);
        dialogOK.setTextColor(mContext.getResources().getColor(R.color.qts_blue));
        dialogNegative.setTextColor(mContext.getResources().getColor(R.color.qts_blue));
        dialogNeutral.setTextColor(mContext.getResources().getColor(R.color.qts_blue));
    }

    /* ---------------------- Launch Count methods ---------------------- */

    public static void initLaunchCount(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, 0);
        // -1 marks a missing value, since any stored count is 0 or more.
        int launchCount = sharedPreferences.getInt(LAUNCH_COUNT_KEY, -1);

        // If launchCount no pref has been set, set to LAUNCH_COUNT_TRIGGER.
        if (launchCount == -1) {
            Log.d("AppRater", "Initializing SharedPreferences with LAUNCH_COUNT_TRIGGER value");
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // First run starts at the trigger value, so a new install is eligible as soon as the
            // survey condition holds. An existing count is never overwritten.
            editor.putInt(LAUNCH_COUNT_KEY, LAUNCH_COUNT_TRIGGER);
            editor.apply();
        }
    }

    public static void incrementLaunchCount(Context context) {
        // Get shared preferences
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, 0);
        SharedPreferences.Editor prefEditor = sharedPreferences.edit();
        // A missing key reads as 5, so the first increment writes 6.
        int launchCount = sharedPreferences.getInt(LAUNCH_COUNT_KEY, LAUNCH_COUNT_TRIGGER);

        // Increment launch count
        prefEditor.putInt(LAUNCH_COUNT_KEY, ++launchCount);
        prefEditor.apply();
    }

    public static void resetLaunchCount(Context context) {
        // Get shared preferences
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, 0);
        SharedPreferences.Editor prefEditor = sharedPreferences.edit();
        int launchCount = sharedPreferences.getInt(LAUNCH_COUNT_KEY, LAUNCH_COUNT_TRIGGER);

        // Reset launch count
        prefEditor.putInt(LAUNCH_COUNT_KEY, 0);
        prefEditor.apply();
    }

    /**
     * Returns true as soon as any one survey reaches the trigger; responses are not summed across
     * surveys. For example, two surveys with 6 responses each give false.
     */
    private static boolean checkIsResponsesReached(Context context) {
        try {
            DatabaseHelper db = DatabaseHelper.getInstance(context);

            List<Survey> surveys = db.getSurveyList();
            for (Survey survey : surveys) {
                if (survey.getSurveyResponseList().size() >= SURVEY_RESPONSES_TRIGGER) {
                    return true;
                }
            }
        } catch (Exception e) {
            // Any database error is logged and treated as not reached, so the dialog stays hidden
            // instead of crashing.
            Log.e("AppRater", e.getLocalizedMessage(), e);
        }
        return false;
    }
}
