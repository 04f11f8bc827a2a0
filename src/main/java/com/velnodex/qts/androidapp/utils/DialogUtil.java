/*
 * Shows modal AlertDialogs for information, errors, warnings and app upgrades. Convenience
 * overloads fill in default button labels and dismiss-only listeners, then delegate to a few
 * builder methods. Those builders post their work to the activity's UI thread with runOnUiThread,
 * so callers may be on any thread. Each builder creates a non-cancelable dialog in
 * StackedAlertDialogStyle and shows it. Only after that does it restyle the buttons, title and
 * divider, because those views exist only once the dialog is shown. The error variants wrap an
 * ErrorCallback in a click listener so that callers learn when the user has acknowledged the
 * error.
 */
package com.velnodex.qts.androidapp.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velnodex.qts.androidapp.QuickTapSurvey;
import com.velnodex.qts.androidapp.R;

public class DialogUtil {

    /**
     * Uses the label_ok_key string as the button label and a listener that only dismisses the
     * dialog.
     */
    public static void showInfoDialogWithMessage(Activity activity, String message) {
        showInfoDialogWithMessage(activity, message,
                QuickTapSurvey.getAppContext().getString(R.string.label_ok_key));
    }

    /**
     * Takes an explicit title. Tapping OK calls the callback's afterAlertDialogDismiss and then
     * dismisses the dialog.
     */
    public static void showErrorInfoWithMessage(ErrorCallback callback, Activity activity,
                                                String title,
                                                String message) {
        showErrorDialogWithMessage(callback, activity, title, message,
                QuickTapSurvey.getAppContext().getString(R.string.label_ok_key));
    }

    /**
     * Untitled error variant: the dialog gets the generic info title. The callback runs before
     * dismiss whenever the button is tapped, and it is invoked unconditionally, so it must be
     * non-null.
     */
    private static void showErrorDialogWithMessage(final ErrorCallback errorCallback,
                                                   Activity activity, String message,
                                                   String positiveButton) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                errorCallback.afterAlertDialogDismiss();
                dialogInterface.dismiss();
            }
        };
        showInfoDialogWithMessage(activity, message, positiveButton, listener);
    }

    /**
     * Wraps the callback the same way as the untitled variant, but routes to the builder that
     * accepts a caller-supplied title.
     */
    private static void showErrorDialogWithMessage(final ErrorCallback errorCallback,
                                                   Activity activity, String title,
                                                   String message,
                                                   String positiveButton) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                errorCallback.afterAlertDialogDismiss();
                dialogInterface.dismiss();
            }
        };
        showInfoDialogWithMessage(activity, title, message, positiveButton, listener);
    }

    /**
     * Public entry for the untitled error dialog, with the label_ok_key label.
     */
    public static void showErrorInfoWithMessage(final ErrorCallback errorCallback,
                                                Activity activity,
                                                String message) {
        showErrorDialogWithMessage(errorCallback, activity, message,
                QuickTapSurvey.getAppContext().getString(R.string.label_ok_key));
    }

    /**
     * Supplies a dismiss-only listener for callers that need no reaction to the button.
     */
    public static void showInfoDialogWithMessage(Activity activity, String message,
                                                 String positiveButton) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };
        showInfoDialogWithMessage(activity, message, positiveButton, listener);

    }

    /**
     * Keeps the caller's listener but defaults the button label to label_ok_key.
     */
    public static void showInfoDialogWithMessage(Activity activity, String message,
                                                 DialogInterface.OnClickListener listener) {
        showInfoDialogWithMessage(activity, message,
                QuickTapSurvey.getAppContext().getString(R.string.label_ok_key), listener);
    }

    /**
     * Core builder for info dialogs, titled with dialog_title_info. The parameters are final
     * because the Runnable reads them later, when it runs on the UI thread.
     */
    public static void showInfoDialogWithMessage(final Activity activity, final String message,
                                                 final String positiveButton,
                                                 final DialogInterface.OnClickListener listener) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog alertDialog = new AlertDialog.Builder(activity,
                        R.style.StackedAlertDialogStyle).create();
                // The title string is read from the application context's resources, not from the
                // activity's.
                alertDialog.setTitle(QuickTapSurvey.getAppContext().getString(R.string.dialog_title_info));
                alertDialog.setMessage(message);
                // Not cancelable, so the back key and outside taps do not close the dialog; only
                // the positive button does.
                alertDialog.setCancelable(false);
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, positiveButton, listener);
                // show() must come before getButton and findViewById, which return null until the
                // dialog's views have been created.
                alertDialog.show();
                Button positiveButtonTheme = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                if (positiveButtonTheme != null)
                    positiveButtonTheme.setTextColor(activity.getResources().getColor(R.color.qts_blue));
                // Set dialog title text color
                int textViewId = activity.getResources().getIdentifier("alertTitle", "id", "android");
                // The framework title view is looked up by name through getIdentifier. The null
                // check skips recoloring when the current theme provides no view under that id.
                TextView tv = (TextView) alertDialog.findViewById(textViewId);
                if (tv != null)
                    tv.setTextColor(activity.getResources().getColor(R.color.black));
                // Set title divider color
                int dividerId = activity.getResources().getIdentifier("titleDivider", "id", "android");
                // The same name lookup finds the divider under the title, which is made
                // transparent only when it is present.
                View divider = alertDialog.findViewById(dividerId);
                if (divider != null)
                    divider.setBackgroundColor(activity.getResources().getColor(R.color.transparent));
            }
        });
    }

    /**
     * Works like the info builder above, except that the title comes from the caller rather than
     * from dialog_title_info.
     */
    public static void showInfoDialogWithMessage(final Activity activity, final String title, final String message,
                                                 final String positiveButton, final DialogInterface.OnClickListener listener) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog alertDialog = new AlertDialog.Builder(activity,
                        R.style.StackedAlertDialogStyle).create();
                alertDialog.setTitle(title);
                alertDialog.setMessage(message);
                alertDialog.setCancelable(false);
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, positiveButton, listener);
                alertDialog.show();
                Button positiveButtonTheme = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                if (positiveButtonTheme != null)
                    positiveButtonTheme.setTextColor(activity.getResources().getColor(R.color.qts_blue));
                // Set dialog title text color
                int textViewId = activity.getResources().getIdentifier("alertTitle", "id", "android");
                TextView tv = (TextView) alertDialog.findViewById(textViewId);
                if (tv != null)
                    tv.setTextColor(activity.getResources().getColor(R.color.black));
                // Set title divider color
                int dividerId = activity.getResources().getIdentifier("titleDivider", "id", "android");
                View divider = alertDialog.findViewById(dividerId);
                if (divider != null)
                    divider.setBackgroundColor(activity.getResources().getColor(R.color.transparent));
            }
        });
    }

    /**
     * Defaults the label to dialog_button_ok, a different string resource from the label_ok_key
     * used by the info and error dialogs.
     */
    public static void showWarningDialogWithMessage(Activity activity, String message) {
        showWarningDialogWithMessage(activity, message, QuickTapSurvey.getAppContext().getString(R.string.dialog_button_ok));
    }

    /**
     * Adds a listener that only dismisses, so the caller gets no notice of the tap.
     */
    public static void showWarningDialogWithMessage(Activity activity, String message, String okText) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };

        showWarningDialogWithMessage(activity, message, okText, listener);
    }

    /**
     * Single-button warning builder titled with dialog_title_warning_caps; otherwise it is built
     * and styled the same way as the info builders.
     */
    public static void showWarningDialogWithMessage(final Activity activity, final String message, final String okText,
                                                    final DialogInterface.OnClickListener onOkListener) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog alertDialog = new AlertDialog.Builder(activity,
                        R.style.StackedAlertDialogStyle).create();
                alertDialog.setTitle(QuickTapSurvey.getAppContext().getString(R.string.dialog_title_warning_caps));
                alertDialog.setMessage(message);
                alertDialog.setCancelable(false);
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, okText, onOkListener);
                alertDialog.show();
                Button positiveButtonTheme = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                if (positiveButtonTheme != null)
                    positiveButtonTheme.setTextColor(activity.getResources().getColor(R.color.qts_blue));
                // Set dialog title text color
                int textViewId = activity.getResources().getIdentifier("alertTitle", "id", "android");
                TextView tv = (TextView) alertDialog.findViewById(textViewId);
                if (tv != null)
                    tv.setTextColor(activity.getResources().getColor(R.color.black));
                // Set title divider color
                int dividerId = activity.getResources().getIdentifier("titleDivider", "id", "android");
                View divider = alertDialog.findViewById(dividerId);
                if (divider != null)
                    divider.setBackgroundColor(activity.getResources().getColor(R.color.transparent));
            }
        });
    }

    /**
     * Gives the negative button a dismiss-only listener, while the positive button keeps the
     * caller's listener.
     */
    public static void showWarningDialogWithMessage(final Activity activity, final String title, final String message, final String okText,
                                                    final DialogInterface.OnClickListener onOkListener, final String nokText) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };
        showWarningDialogWithMessage(activity, title, message, okText, onOkListener, nokText, listener);
    }

    /**
     * Same as the titled overload above, but the dialog uses the default warning title.
     */
    public static void showWarningDialogWithMessage(final Activity activity, final String message, final String okText,
                                                    final DialogInterface.OnClickListener onOkListener, final String nokText) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };
        showWarningDialogWithMessage(activity, message, okText, onOkListener, nokText, listener);
    }

    /**
     * Two-button builder with a caller-supplied title shown in bold.
     */
    public static void showWarningDialogWithMessage(final Activity activity, final String title, final String message, final String okText,
                                                    final DialogInterface.OnClickListener onOkListener, final String nokText,
                                                    final DialogInterface.OnClickListener onNokListener) {


        // Wrapping the title in bold tags and passing it through Html.fromHtml renders it bold.
        // The title is inserted between the tags as is, so any markup it contains is interpreted
        // too.
        final String titleTextWithBold = "<b>" + title + "</b>";

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog alertDialog = new AlertDialog.Builder(activity,
                        R.style.StackedAlertDialogStyle).create();
                alertDialog.setTitle(Html.fromHtml(titleTextWithBold));
                alertDialog.setMessage(message);
                alertDialog.setCancelable(false);
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, okText, onOkListener);
                // Tapping either button runs its listener, after which AlertDialog closes the
                // dialog by its own button handling.
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, nokText, onNokListener);
                alertDialog.show();
                Button positiveButtonTheme = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                if (positiveButtonTheme != null)
                    positiveButtonTheme.setTextColor(activity.getResources().getColor(R.color.qts_blue));
                Button negativeButtonTheme = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                // The negative label is tinted the same blue as the positive one, so the two
                // choices look equal.
                if (negativeButtonTheme != null)
                    negativeButtonTheme.setTextColor(activity.getResources().getColor(R.color.qts_blue));
                // Set dialog title text color
                int textViewId = activity.getResources().getIdentifier("alertTitle", "id", "android");
                TextView tv = (TextView) alertDialog.findViewById(textViewId);
                if (tv != null)
                    tv.setTextColor(activity.getResources().getColor(R.color.black));
                // Set title divider color
                int dividerId = activity.getResources().getIdentifier("titleDivider", "id", "android");
                View divider = alertDialog.findViewById(dividerId);
                if (divider != null)
                    divider.setBackgroundColor(activity.getResources().getColor(R.color.transparent));
            }
        });
    }

    /**
     * Uses one dismiss-only listener for both buttons, so either choice only closes the dialog and
     * the caller cannot tell which one was tapped.
     */
    public static void showWarningDialogWithMessage(final Activity activity, final String message, final String okText, final String nokText) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };
        showWarningDialogWithMessage(activity, message, okText, listener, nokText, listener);
    }

    /**
     * Two-button builder with the default warning title. The positive and negative listeners are
     * set independently.
     */
    public static void showWarningDialogWithMessage(final Activity activity, final String message, final String okText,
                                                    final DialogInterface.OnClickListener onOkListener,
                                                    final String nokText, final DialogInterface.OnClickListener onNokListener) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog alertDialog = new AlertDialog.Builder(activity,
                        R.style.StackedAlertDialogStyle).create();
                alertDialog.setTitle(QuickTapSurvey.getAppContext().getString(R.string.dialog_title_warning_caps));
                alertDialog.setMessage(message);
                alertDialog.setCancelable(false);
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, okText, onOkListener);
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, nokText, onNokListener);
                alertDialog.show();
                Button positiveButtonTheme = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                if (positiveButtonTheme != null)
                    positiveButtonTheme.setTextColor(activity.getResources().getColor(R.color.qts_blue));
                Button negativeButtonTheme = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                if (negativeButtonTheme != null)
                    negativeButtonTheme.setTextColor(activity.getResources().getColor(R.color.qts_blue));
                // Set dialog title text color
                int textViewId = activity.getResources().getIdentifier("alertTitle", "id", "android");
                TextView tv = (TextView) alertDialog.findViewById(textViewId);
                if (tv != null)
                    tv.setTextColor(activity.getResources().getColor(R.color.black));
                // Set title divider color
                int dividerId = activity.getResources().getIdentifier("titleDivider", "id", "android");
                View divider = alertDialog.findViewById(dividerId);
                if (divider != null)
                    divider.setBackgroundColor(activity.getResources().getColor(R.color.transparent));
            }
        });
    }

    /**
     * Shows a non-cancelable warning whose Update button opens this app's store listing and leaves
     * the dialog on screen. With no other button, the user cannot close the dialog from inside it.
     */
    public static void showUpgradeAppDialog(final Activity activity, String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final AlertDialog alertDialog = new AlertDialog.Builder(activity,
                        R.style.StackedAlertDialogStyle).create();
                alertDialog.setTitle(QuickTapSurvey.getAppContext().getString(R.string.dialog_title_warning_caps));
                alertDialog.setMessage(message);
                alertDialog.setCancelable(false);
                // The empty listener only makes the button exist; its click handling is replaced
                // once the dialog is shown.
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                        QuickTapSurvey.getAppContext().getString(R.string.dialog_button_update),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                // Replace the default click handling so the dialog stays open after opening the store
                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        // This runs in onShow because getButton returns null before the dialog is
                        // shown. Setting the View's click listener replaces AlertDialog's own
                        // handler, which would otherwise dismiss the dialog after the click.
                        Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        b.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Opens the market details page for the app's package through an
                                // ACTION_VIEW intent, handled by whichever app on the device
                                // claims the market scheme.
                                Intent goToMarket = new Intent(Intent.ACTION_VIEW)
                                        .setData(Uri.parse("market://details?id=com.velnodex.qts.androidapp"));
                                activity.startActivity(goToMarket);
                            }
                        });
                    }
                });
                alertDialog.show();
            }
        });

    }

    /**
     * Implemented by callers of the error dialogs. afterAlertDialogDismiss is called when the
     * error dialog's button is tapped, just before the dialog is dismissed.
     */
    public interface ErrorCallback {
        void afterAlertDialogDismiss();
    }
}
