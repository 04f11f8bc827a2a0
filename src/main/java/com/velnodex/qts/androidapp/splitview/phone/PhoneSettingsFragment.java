/*
 * Builds the phone settings screen: it shows the username, server, device id and app version, and
 * wires up logout, deleting unsent responses and a terms-of-use page. onCreateView calls
 * loadSettings before building the views, then writes the fields mUsername and mServer into them.
 * It installs the toolbar as the action bar and finds the menu fragment tagged "MenuFrag", whose
 * survey list the delete dialog refreshes later. It runs handleLogin on a first run or after
 * signup. switchingUsers compares the username on screen with the username of a new connection.
 */
package com.velnodex.qts.androidapp.splitview.phone;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velnodex.qts.androidapp.QuickTapSurvey;
import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.common.constants.ElementConstants;
import com.velnodex.qts.androidapp.data.dao.SurveyElement;
import com.velnodex.qts.androidapp.elements.phone.PhoneWebsiteViewerElementAnswerFragment;
import com.velnodex.qts.androidapp.protocol.ConnectionManager;
import com.velnodex.qts.androidapp.splitview.BaseMenuFragment;
import com.velnodex.qts.androidapp.splitview.BaseSettingsFragment;
import com.velnodex.qts.androidapp.utils.DeviceUtil;
import com.velnodex.qts.androidapp.utils.KeyboardUtil;

/**
 * Encapsulates the functionality of the settings screen on phone. It allows a user to
 * delete existing responses and logout.
 *
 * @see BaseSettingsFragment
 *
 */
public class PhoneSettingsFragment extends BaseSettingsFragment {

	private final String TAG = PhoneSettingsFragment.class.getName();

	/**
	 * Read once in onCreateView together with the firstRUN argument, and cleared before
	 * handleLogin so that rebuilding the view does not run the login step a second time.
	 */
	private boolean justCompletedSignupFlow;

	/**
	 * Compared without regard to case with the server field's text; when they match, the server
	 * field and its label are hidden.
	 */
	private static final String PRODUCTION_SERVER_URL = "sync.service.example";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call the fragment does not receive action bar items, so the Up/home
		// handling in onOptionsItemSelected would never run.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater,
							 ViewGroup container, Bundle savedInstanceState) {
		loadSettings();

		View rootView = inflater.inflate(R.layout.settings_fragment, container, false);

		final String deviceId = DeviceUtil.getDeviceId(QuickTapSurvey.getAppContext());
		Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
		// Skips toolbar setup when the fragment is detached or the activity is closing; the casts
		// below require the host to be an AppCompatActivity.
		if (toolbar != null && getActivity() != null && !getActivity().isFinishing()) {
			toolbar.setTitle(getActivity().getResources().getString(R.string.menu_section_surveys));

			((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
			((AppCompatActivity) getActivity()).getSupportActionBar()
					.setDisplayShowTitleEnabled(true);
			((AppCompatActivity) getActivity()).getSupportActionBar()
					.setTitle(R.string.menu_settings);
			((AppCompatActivity) getActivity()).getSupportActionBar()
					.setDisplayHomeAsUpEnabled(true);
		}
		mUsernameField = (TextView) rootView
				.findViewById(R.id.username);
		mUsernameField.setText(mUsername);
		Button logout = (Button) rootView.findViewById(R.id.settings_logout_button);
		logout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MenuActions.startLogout(getActivity());
			}
		});
		mServerField = (EditText) rootView.findViewById(R.id.server);
		mServerField.setText(mServer);
		TextView serverLabel = (TextView) rootView.findViewById(R.id.serverLabel);
		// For example, a stored server of "SYNC.service.example" also matches, so both views are
		// hidden; any other host stays visible and editable.
		if ( mServerField.getText().toString().equalsIgnoreCase(PRODUCTION_SERVER_URL) ) {
			mServerField.setVisibility(View.GONE);
			serverLabel.setVisibility(View.GONE);
		}
		final TextView deviceIdField = (TextView) rootView
				.findViewById(R.id.deviceId);
		deviceIdField.setText(deviceId);
		deviceIdField.setLongClickable(true);
		// A long press copies the device id to the clipboard, labelled with the device-id string,
		// and shows a toast. It returns true in every case, so the press counts as consumed even
		// when the activity is gone.
		deviceIdField.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (getActivity() != null && !getActivity().isFinishing()) {
					ClipboardManager clip = (ClipboardManager)
							getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

					if (clip != null) {
						clip.setPrimaryClip(
								ClipData.newPlainText(getResources()
										.getString(R.string.settings_label_deviceid), deviceId));
					}

					Toast.makeText(getActivity(),
							getResources()
									.getString(R.string.settings_device_id_clipboard), Toast.LENGTH_SHORT)
							.show();
				}

				return true;
			}
		});

		TextView appVersionField = (TextView) rootView.findViewById(R.id.versionNumber);
		PackageInfo pInfo;
		// If the package lookup fails, the error is only logged and the version view keeps
		// whatever text the layout gives it.
		try {
			pInfo = getActivity().getPackageManager().getPackageInfo(
					getActivity().getPackageName(), 0);
			appVersionField.setText(pInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			Log.d(TAG, "Error occurred: " + e.getMessage());
		}
		TextView deleteButton = (TextView) rootView.findViewById(R.id.deleteButton);
		deleteButton.setOnClickListener(deleteButtonOnClickListener());

		// The delete dialog's OK handler calls refreshSurveyList on this fragment after the
		// responses are removed, so the menu shows the new state.
		mMenuFragment = (BaseMenuFragment) getActivity().getSupportFragmentManager().findFragmentByTag(
				"MenuFrag");

		// Login handling runs when the arguments carry firstRUN=true or a signup has just
		// finished; a missing bundle counts as false.
		if ((getArguments() != null && getArguments().getBoolean("firstRUN", false))
				|| justCompletedSignupFlow) {
			justCompletedSignupFlow = false;
			handleLogin();
		}

		TextView termsOfUse = (TextView) rootView.findViewById(R.id.termOfUse);
		termsOfUse.setText(getString(R.string.settings_terms_of_use) + " >");
		// Builds a SurveyElement with a null argument, the terms description and the term-of-use
		// subtype, so the web viewer fragment knows which page to show. The fragment is added to
		// the setting_term_of_use_frag container and pushed on the back stack under its tag. Back
		// or Up then pops it with the slide-out animation.
		termsOfUse.setOnClickListener(v -> {
			PhoneWebsiteViewerElementAnswerFragment webviewFragment = new PhoneWebsiteViewerElementAnswerFragment();
			SurveyElement dummySurveyElement = new SurveyElement(null);
			dummySurveyElement.setDescription(getResources()
					.getString(R.string.settings_terms_of_use));
			dummySurveyElement
					.setSubType(ElementConstants.ELEMENTSUBTYPE_TERM_OF_USE);
			webviewFragment.setElement(dummySurveyElement);

			FragmentTransaction fTran = getActivity()
					.getSupportFragmentManager().beginTransaction()
					.setCustomAnimations(R.anim.slide_in_bottom, 0, 0,
							R.anim.slide_out_bottom);
			fTran.add(R.id.setting_term_of_use_frag, webviewFragment,
					"WebsiteViewerAnswerFragmentTag");
			fTran.addToBackStack("WebsiteViewerAnswerFragmentTag");
			fTran.commit();
		});

		return rootView;
	}

	private View.OnClickListener deleteButtonOnClickListener() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Returns early when the host activity is finishing, so no dialog is attached to a
				// closing window.
				if(getActivity() != null && getActivity().isFinishing()) return;

				View dialogLayout = LayoutInflater.from(getActivity()).inflate(
						R.layout.settings_delete_response_dialog, null);
				CheckBox checkBox = (CheckBox) dialogLayout.findViewById(R.id.checkbox);

				final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
				alertDialog.setTitle(getResources().getString(R.string.dialog_title_warning));
				alertDialog.setMessage(getResources().getString(R.string.dialog_message_confirm_delete));
				alertDialog.setView(dialogLayout);
				// Not cancelable, so the dialog closes only through its OK or Cancel button and
				// never by a tap outside it.
				alertDialog.setCancelable(false);
				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources()
						.getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Responses are deleted before the list refresh so the menu does not show
						// stale surveys; the toast is skipped if the activity has gone in the
						// meantime.
						deleteUnsentResponses();
						mMenuFragment.refreshSurveyList();
						if (getActivity() != null && !getActivity().isFinishing()) {
							Toast.makeText(getActivity()
									.getApplicationContext(),
									R.string.settings_deleted_responses, Toast.LENGTH_SHORT).show();
						}
						dialog.dismiss();
					}
				});
				alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources()
						.getString(R.string.dialog_button_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				checkBox.setText(R.string.settings_delete_confirmation);
				// Ticking the box enables OK and turns the text black; unticking disables OK and
				// turns it grey. This keeps deletion behind an explicit confirmation.
				checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						Button posButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
						if(!isChecked) {
							posButton.setEnabled(false);
							checkBox.setTextColor(getResources().getColor(R.color.grey));
						} else {
							posButton.setEnabled(true);
							checkBox.setTextColor(getResources().getColor(R.color.black));
						}
					}
				});

				alertDialog.show();
				// buttons are available only once the dialog is shown
				Button okButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
				// OK starts disabled, because the checkbox starts unticked and its listener fires
				// only when the box changes.
				okButton.setEnabled(false);
				if (okButton != null) {
					okButton.setTextColor(QuickTapSurvey.getAppContext().getResources().getColor(R.color.qts_blue));
				}
				Button cancelButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
				if (cancelButton != null) {
					cancelButton.setTextColor(QuickTapSurvey.getAppContext().getResources().getColor(R.color.qts_blue));
				}

				// title and divider
				int alertTitleId = getActivity().getResources().getIdentifier("alertTitle", "id", "android");
				// The title and divider are platform-internal views found by name. getIdentifier
				// returns 0 when no such id exists, findViewById then gives null, and the null
				// checks skip the styling.
				View title = alertDialog.findViewById(alertTitleId);
				if (title != null) {
					((TextView) title).setTextColor(getActivity().getResources().getColor(R.color.black));
				}
				int titleDividerId = getActivity().getResources().getIdentifier("titleDivider", "id", "android");
				View titleDivider = alertDialog.findViewById(titleDividerId);
				if (titleDivider != null) {
					titleDivider.setBackgroundColor(getActivity().getResources().getColor(R.color.transparent));
				}
			}
		};
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns false when the activity is finishing, so the item is not reported as handled.
		if(getActivity() != null && getActivity().isFinishing()) return false;

		KeyboardUtil.hideKeyboard(getActivity(), getActivity().getCurrentFocus());
		switch (item.getItemId()) {
			// Respond to the action bar's Up/Home button
			case android.R.id.home:
				// Pops the newest back-stack entry; when the terms page is open, this closes it
				// before anything else.
				getActivity().getSupportFragmentManager().popBackStack();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean switchingUsers(@NonNull ConnectionManager newCM) {
		// Reads the username from the activity's view with id username, not from mUsernameField.
		// It returns false when detached. For example, if the screen shows "user1" and newCM has
		// "user2", the result is true; the comparison is case-sensitive.
		return getActivity() != null &&
				!((TextView) getActivity().findViewById(R.id.username)).getText()
						.toString()
						.equals(newCM.getUsername());
	}
}
