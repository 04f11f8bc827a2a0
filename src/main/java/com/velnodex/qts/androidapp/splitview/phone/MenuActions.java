/*
 * Static helpers run the app's menu items: they swap the help or settings screen into the main
 * container, collect free-text feedback in a dialog and send it, and log the user out. Logout
 * happens in two steps. startLogout checks published surveys for unsent or unfinished responses
 * and either warns or asks for confirmation, and only the confirmation calls doLogout. doLogout
 * deletes the user's files and stored login, empties the fragment stack, then shows the login
 * screen. Feedback from the app-rating flow also updates the rating state that AppRater uses.
 */
package com.velnodex.qts.androidapp.splitview.phone;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.velnodex.qts.androidapp.MainActivity;
import com.velnodex.qts.androidapp.QuickTapSurvey;
import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.common.constants.SurveyConstants;
import com.velnodex.qts.androidapp.data.DatabaseHelper;
import com.velnodex.qts.androidapp.data.dao.Feedback;
import com.velnodex.qts.androidapp.data.dao.Survey;
import com.velnodex.qts.androidapp.enums.FeedbackSource;
import com.velnodex.qts.androidapp.launch.LoginFragment;
import com.velnodex.qts.androidapp.managers.SurveyManager;
import com.velnodex.qts.androidapp.protocol.ConnectionManager;
import com.velnodex.qts.androidapp.splitview.AppRater;
import com.velnodex.qts.androidapp.splitview.HelpFragment;
import com.velnodex.qts.androidapp.utils.DialogUtil;
import com.velnodex.qts.androidapp.utils.FileUtil;
import com.velnodex.qts.androidapp.utils.UserUtil;

import java.sql.SQLException;
import java.util.List;

/**
 * Holds no state; every method is static and works on the activity or context the caller passes
 * in.
 */
public class MenuActions {
    private static final String MENU_ACTION_DEBUG_TAG = "MenuActions";

    /**
     * Shows the help fragment
     *
     * @param activity
     */
    public static void showHelp(FragmentActivity activity) {
        // A null or finishing activity gets no transaction, so the call does nothing.
        if (activity != null && !activity.isFinishing()) {
            Fragment helpFragment = new PhoneHelpFragment();
            // replace drops whatever fragment is in main_container, and the "HelpFrag" back-stack
            // entry lets Back bring that screen back.
            activity.getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.main_container, helpFragment, "HelpFrag")
                    .addToBackStack("HelpFrag")
                    .commit();
        }
    }

    /**
     * Same as showHelp but uses the split-view HelpFragment; both use the "HelpFrag" tag and
     * back-stack name.
     */
    public static void showHelpTablet(FragmentActivity activity) {
        if (activity != null && !activity.isFinishing()) {
            Fragment helpFragment = new HelpFragment();
            activity.getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.main_container, helpFragment, "HelpFrag")
                    .addToBackStack("HelpFrag")
                    .commit();
        }
    }

    /**
     * Shows the settings fragment
     *
     * @param activity
     */
    public static void showSettings(FragmentActivity activity) {
        if (activity != null && !activity.isFinishing()) {
            Fragment settingsFragment = new PhoneSettingsFragment();
            // Same replace-and-back-stack pattern as showHelp, under the name "SettingsFrag".
            activity.getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.main_container, settingsFragment, "SettingsFrag")
                    .addToBackStack("SettingsFrag")
                    .commit();
        }
    }

    /**
     * Shows the feedback Alert Dialog.
     *
     * @param context
     * @param feedbackSource
     */
    public static void showFeedback(final Context context, final int feedbackSource) {
        if (context == null)
            return;

        // The dialog needs an Activity, so an application or other non-Activity context returns
        // silently and shows nothing.
        if (!(context instanceof Activity))
            return;

        if (((Activity) context).isFinishing())
            return;

        LayoutInflater inflater = LayoutInflater.from(context);
        // The inflated view is kept in a final local so the Send listener can later read the
        // dialog's EditText.
        final View feedbackDialogView = inflater.inflate(R.layout.feedback_dialog, null);

        AlertDialog.Builder feedbackDialogBuilder = new AlertDialog.Builder(context, R.style.StackedAlertDialogStyle);
        feedbackDialogBuilder.setView(feedbackDialogView);
        feedbackDialogBuilder.setTitle(R.string.menu_section_feedback);
        feedbackDialogBuilder.setPositiveButton(R.string.label_send_key, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //Feedback text
                String feedbackText = ((EditText) feedbackDialogView.findViewById(R.id.feedback_dialog_edit_text)).getText().toString();

                // An empty message sends nothing, shows no toast and leaves the preferences alone;
                // whitespace-only text is not empty and is sent.
                if (!feedbackText.isEmpty()) {
                    Feedback feedback = new Feedback();
                    feedback.setMessage(feedbackText);
                    feedback.setFeedbackSource(feedbackSource);

                    // If it is from the app rating dialog, then don't show it again
                    if (feedbackSource == FeedbackSource.ANDROID_TABLET_APP_RATING.getValue() || feedbackSource == FeedbackSource.ANDROID_PHONE_APP_RATING.getValue()) {
                        // Mode 0 is MODE_PRIVATE; apply() writes the flag in the background
                        // without blocking the click handler.
                        SharedPreferences prefs = context.getSharedPreferences("app_rater", 0);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("dont_show_again", true);
                        editor.apply();
                    }
                    // The preference is written before sending, so the prompt stays suppressed
                    // even if the send step throws.
                    SurveyManager.INSTANCE.sendFeedback(feedback);
                    //Toast
                    Toast.makeText(context, context.getResources().getString(R.string.feedback_toast_message), Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                }
            }
        });

        feedbackDialogBuilder.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Cancelling from the rating flow calls AppRater.resetLaunchCount; for any other
                // source, Cancel only closes the dialog.
                if (feedbackSource == FeedbackSource.ANDROID_TABLET_APP_RATING.getValue() || feedbackSource == FeedbackSource.ANDROID_PHONE_APP_RATING.getValue())
                    AppRater.resetLaunchCount(context);

                dialog.dismiss();
            }
        });

        AlertDialog feedbackDialog = feedbackDialogBuilder.create();
        // Set before show() so the dialog window resizes when the soft keyboard opens, keeping the
        // text box and buttons visible.
        feedbackDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        feedbackDialog.show();
    }

    /**
     * Shows the logout dialog
     *
     * @param activity
     */
    public static void startLogout(final FragmentActivity activity) {
        if (activity != null && !activity.isFinishing()) {
            boolean hasUnsent = false;
            boolean hasUnfinished = false;
            try {
                DatabaseHelper helper = DatabaseHelper.getInstance(QuickTapSurvey.getAppContext());
                // Only published surveys are checked; surveys in other states never block logout.
                List<Survey> oSurveys = helper.getSurveyListWithState(SurveyConstants.SURVEYSTATE_PUBLISHED);
                for (Survey oSurvey : oSurveys) {
                    if (oSurvey.getUnsent() > 0) {
                        hasUnsent = true;
                    }
                    if (oSurvey.getUnfinish() > 0) {
                        hasUnfinished = true;
                    }
                    // Once both flags are true no later survey can change the message, so the scan
                    // stops early.
                    if (hasUnfinished && hasUnsent) {
                        break;
                    }
                }
            } catch (SQLException e) {
                // On a database error both flags stay false, so the user gets the plain logout
                // confirmation.
                Log.d(MENU_ACTION_DEBUG_TAG, "Problem getting survey list", e);
            }

            // An empty message means nothing is pending. Precedence is both, then unfinished, then
            // unsent. Example: survey A has unsent=2, unfinish=0 and survey B has unsent=0,
            // unfinish=1; both flags end true, so the combined message is chosen.
            String dialogMessage = "";

            if (hasUnfinished && hasUnsent) {
                dialogMessage = activity.getResources().getString(R.string.alert_logout_has_unsent_unfinshed);
            } else if (hasUnfinished) {
                dialogMessage = activity.getResources().getString(R.string.alert_logout_has_unfinished);
            } else if (hasUnsent) {
                dialogMessage = activity.getResources().getString(R.string.dialog_message_unsent_responses);
            }

            if (!dialogMessage.isEmpty()) {
                // When something is pending, only a warning is shown and startLogout itself never
                // reaches doLogout.
                DialogUtil.showWarningDialogWithMessage(activity, dialogMessage);
            } else {
                AlertDialog logoutAlert = new AlertDialog.Builder(activity, R.style.StackedAlertDialogStyle).create();
                logoutAlert.setTitle(activity.getResources().getString(R.string.dialog_title_warning));
                logoutAlert.setMessage(activity.getResources().getString(R.string.dialog_log_out));
                logoutAlert.setCancelable(true);
                logoutAlert.setButton(AlertDialog.BUTTON_POSITIVE, activity.getResources().getString(R.string.dialog_button_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                doLogout(activity);
                                dialog.dismiss();
                            }
                        });
                logoutAlert.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getResources().getString(R.string.dialog_button_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                // Colours are set after show() because AlertDialog creates its buttons during
                // show; before that, getButton returns null.
                logoutAlert.show();

                Button okButton = logoutAlert.getButton(AlertDialog.BUTTON_POSITIVE);
                if (okButton != null) {
                    okButton.setTextColor(activity.getResources().getColor(R.color.qts_blue));
                }

                Button cancelButton = logoutAlert.getButton(AlertDialog.BUTTON_NEGATIVE);
                if (cancelButton != null) {
                    cancelButton.setTextColor(activity.getResources().getColor(R.color.qts_blue));
                }
            }
        }
    }

    /**
     * Completes the logout activity
     *
     * @param activity
     */
    public static void doLogout(final FragmentActivity activity) {
        // A null activity returns before anything is deleted, so no data is cleared.
        if (activity == null)
            return;

        ConnectionManager manager = ConnectionManager.getInstance(QuickTapSurvey.getAppContext());
        // The user's files go first: logout() removes the stored user that clearCurrentUser reads.
        FileUtil.deleteUserFiles(manager.getUsername(), activity);
        manager.logout();
        UserUtil.clearCurrentUser(activity);

        FragmentManager fragmentManager = activity.getSupportFragmentManager();

        // Read once so that popping does not shrink the loop bound
        int count = fragmentManager.getBackStackEntryCount();

        // Each pop has its own try, so one failure is logged and the remaining entries are still
        // popped.
        for (int i = 0; i < count; i++) {
            try {
                fragmentManager.popBackStackImmediate();
            } catch (Exception ex) {
                Log.d(MENU_ACTION_DEBUG_TAG, String.valueOf(ex.getMessage()));
            }
        }

        // Fragments added without a back-stack entry survive the pops, so they are removed here.
        // Null slots in the list are skipped, and commitNow finishes each removal before the login
        // fragment is added.
        for (Fragment frag : fragmentManager.getFragments()) {
            if (frag != null) {
                try {
                    fragmentManager.beginTransaction().remove(frag).commitNow();
                } catch (Exception ex) {
                    Log.d(MENU_ACTION_DEBUG_TAG, String.valueOf(ex.getMessage()));
                }
            }
        }

        // Precondition: activity must be a MainActivity; any other FragmentActivity throws
        // ClassCastException here, after the user's files and login have already been cleared.
        MainActivity mainActivity = (MainActivity) activity;

        // The presenter is switched to the login page state before the launch screen starts, so
        // the login state is set before the launch screen is shown.
        mainActivity.getMainPresenter().setPageState(R.id.login_button);
        mainActivity.startLaunchScreen();

        try {
            // add rather than replace, since the container was just emptied. The "LoginFrag" entry
            // goes on the back stack, and commit runs later, so a failure to schedule it is logged
            // rather than thrown.
            Fragment fragment = new LoginFragment();
            fragmentManager.beginTransaction().add(R.id.main_container, fragment, "LoginFrag")
                    .addToBackStack("LoginFrag")
                    .commit();
        } catch (Exception ex) {
            Log.d(MENU_ACTION_DEBUG_TAG, String.valueOf(ex.getMessage()));
        }
    }

}
