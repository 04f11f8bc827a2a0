/*
 * Shows the survey screen's modal alerts: a warning with one OK button, a warning with Yes and No
 * buttons, and a PIN prompt for leaving the survey. Warnings share the alertDialog and callback
 * fields, and a new warning is skipped while one is showing unless allowMultiple replaces it.
 * Confirming buttons pass 1 to the callback, and the warning buttons ask the host to hide the
 * status bar again, so the context must be a SurveyLandscapeActivity.
 */
package com.velnodex.qts.androidapp.landscape.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.widget.EditText;

import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.landscape.SurveyLandscapeActivity;

public class SurveyDialog
{

	private final Context context;
	private AlertDialog alertDialog;
	private AlertDialog alertDialogError;
	private AlertButtonCallback callback;

	public SurveyDialog(Context context) {
		this.context = context;
	}

	public void showDialogWithOneButton(int id, boolean allowMultiple, AlertButtonCallback callback) {
		// With allowMultiple false, a request made while a warning is visible is dropped, and the
		// first dialog and its callback stay in place.
		if (alertDialog != null && alertDialog.isShowing()) {
			if (allowMultiple) {
				alertDialog.dismiss();
				((SurveyLandscapeActivity)context).hideStatusBar();
			} else {
				return;
			}
		}
		alertDialog = createDialog(1);
		// Set after the dialog is built, because the button reads this field only when clicked, so
		// a later show call also changes the callback this dialog invokes.
		this.callback = callback;
		alertDialog.setMessage(context.getResources().getString(id));
		alertDialog.show();
	}

	public void showDialog(int id, boolean allowMultiple, AlertButtonCallback callback) {
		if (alertDialog != null && alertDialog.isShowing()) {
			if (allowMultiple) {
				alertDialog.dismiss();
				((SurveyLandscapeActivity)context).hideStatusBar();
			} else {
				return;
			}
		}
		// Type 2 gives Yes and No buttons, and only Yes reaches the callback.
		alertDialog = createDialog(2);
		this.callback = callback;
		alertDialog.setMessage(context.getResources().getString(id));
		alertDialog.show();
	}

	public void dismiss() {
		if (alertDialogError != null && alertDialogError.isShowing()) {
			alertDialogError.dismiss();
		}
		if (alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
		}
	}

	public void askForExitPin(String pin, AlertButtonCallback callback) {
		// The prompt uses the callback parameter, not the field, so the callback stored for
		// warnings is left unchanged.
		alertDialog = new AlertDialog.Builder(context).create();
		final Resources resources = context.getResources();
		alertDialog.setTitle(resources.getString(R.string.dialog_title_enter_pin));
		alertDialog.setCancelable(false);
		final EditText pinInput = new EditText(context);
		alertDialog.setView(pinInput);

		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getResources().getString(R.string.dialog_button_ok), (dialog, which) -> {
			// Exact string match; a wrong entry never reaches the callback and instead opens a
			// separate error dialog, kept in alertDialogError so that dismiss and onDestroy can
			// close it.
			if (pinInput.getText().toString().equals(pin)) {
				dialog.dismiss();
				if (callback != null) {
					callback.onButtonClicked(1);
				}
			} else {
				alertDialogError = new AlertDialog.Builder(context).create();
				alertDialogError.setTitle(resources.getString(R.string.dialog_title_warning_exclamation));
				alertDialogError.setMessage(resources.getString(R.string.dialog_message_incorrect_pin));
				alertDialogError.setCancelable(false);
				alertDialogError.setButton(AlertDialog.BUTTON_NEUTRAL, resources.getString(R.string.dialog_button_ok), (dialog1, which1) -> dialog1.dismiss());
				alertDialogError.show();
			}
		});
		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, resources.getString(R.string.dialog_button_cancel), (dialog, which) -> dialog.dismiss());
		alertDialog.show();
	}

	private AlertDialog createDialog(int type) {
		// Also stores the new dialog in the field, so the field and the return value refer to the
		// same instance.
		alertDialog = new AlertDialog.Builder(context).create();
		alertDialog.setTitle(context.getResources().getString(R.string.dialog_title_warning));
		alertDialog.setCancelable(false);
		if (type == 0) {
			return alertDialog;
		} else if (type > 1) {
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
								  context.getResources().getString(R.string.dialog_button_yes),
								  (dialog, which) -> {
									  if (callback != null) {
										  callback.onButtonClicked(1);
									  }
									  dialog.dismiss();
									  ((SurveyLandscapeActivity)context).hideStatusBar();
								  });
			alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
								  context.getResources().getString(R.string.dialog_button_no),
								  (dialog1, which1) -> {
									  dialog1.dismiss();
									  ((SurveyLandscapeActivity)context).hideStatusBar();
								  });
		} else {
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
								  context.getResources().getString(R.string.dialog_button_ok),
								  (dialog, which) -> {
									  if (callback != null) {
										  callback.onButtonClicked(1);
									  }
									  dialog.dismiss();
									  ((SurveyLandscapeActivity)context).hideStatusBar();
								  });
		}
		return alertDialog;
	}

	public void onDestroy() {
		if (alertDialogError != null && alertDialogError.isShowing()) {
			alertDialogError.dismiss();
		}
		if (alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
		}
		// Clearing the reference makes the next show call skip the isShowing check and build a
		// fresh dialog.
		alertDialog = null;
	}

	public interface AlertButtonCallback
	{
		void onButtonClicked(int type);
	}
}
