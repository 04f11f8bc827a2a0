/*
 * Two-button answer for the phone layout. The first button stores "1" and the second stores "2" in
 * the element's response, and the labels depend on the subtype (yes/no, gender or true/false). The
 * buttons are built only when onAttach has stored a running activity. Tapping the checked choice
 * clears the response, tapping the other switches to it, and every response change passes status 6
 * when the response is empty and status 7 otherwise.
 */
package com.velnodex.qts.androidapp.elements.phone;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import com.velnodex.qts.androidapp.QuickTapSurvey;
import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.common.constants.ElementConstants;

public class PhoneBinaryElementFragment extends PhoneBaseElementFragment {

	private static final String YES_RESPONSE_VALUE = "1";
	private static final String NO_RESPONSE_VALUE = "2";

	protected ToggleButton mYesButton;
	protected ToggleButton mNoButton;
	/**
	 * Set in onAttach and cleared in onDestroy; it gates button setup and is used for resource
	 * strings.
	 */
	private Activity rootActivity;

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View elementView = inflater.inflate(
				R.layout.element_binary_fragment,
				container,
				false);

		initElementView(elementView);

		return elementView;
	}

	@Override
	public void initElementView(View elementView) {
		super.initElementView(elementView);

		initBinaryButtons(elementView);
	}

	/**
	 * A subtype outside the three listed leaves both labels empty. If there is no activity or it
	 * is finishing, setup is skipped entirely and both buttons stay null. The on and off texts
	 * equal the label, so the caption does not change with the checked state.
	 */
	private void initBinaryButtons(View elementView) {
		String yesText = "";
		String noText = "";

		if (null != rootActivity && !rootActivity.isFinishing()) {
			switch (mElement.getSubType()) {
				case ElementConstants.ELEMENTSUBTYPE_YESNO:
					yesText = rootActivity.getResources().getString(R.string.button_yes_caps);
					noText = rootActivity.getResources().getString(R.string.button_no_caps);
					break;
				case ElementConstants.ELEMENTSUBTYPE_GENDER:
					yesText = rootActivity.getResources().getString(R.string.button_male_caps);
					noText = rootActivity.getResources().getString(R.string.button_female_caps);
					break;
				case ElementConstants.ELEMENTSUBTYPE_TRUEFALSE:
					yesText = rootActivity.getResources().getString(R.string.button_true_caps);
					noText = rootActivity.getResources().getString(R.string.button_false_caps);
					break;
			}

			mYesButton = elementView.findViewById(R.id.yes_button);
			mYesButton.setText(yesText);
			mYesButton.setTextOn(yesText);
			mYesButton.setTextOff(yesText);
			mYesButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mElementDescriptionTextView.requestFocus();

					handleButtonClickForButton(v);
				}
			});

			mNoButton = elementView.findViewById(R.id.no_button);
			mNoButton.setText(noText);
			mNoButton.setTextOn(noText);
			mNoButton.setTextOff(noText);
			mNoButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mElementDescriptionTextView.requestFocus();

					handleButtonClickForButton(v);
				}
			});

			// Any non-empty stored value other than "1" checks the No button.
			if (!TextUtils.isEmpty(mElement.getResponseValue())) {
				if (mElement.getResponseValue().equals(YES_RESPONSE_VALUE)){
					mYesButton.setChecked(true);
				} else {
					mNoButton.setChecked(true);
				}
			}
		}
	}

	/**
	 * Update the UI elements when a value is loaded in from storage
	 *
	 * @param response surveyElement's responseValue from the survey elements HashMap
	 */
	@Override
	protected void updateUiWithResponseValue(String response) {
		// Values other than "1" or "2", including "", leave both buttons as they are.
		if (response.equals(YES_RESPONSE_VALUE)) {
			mYesButton.setChecked(true);
			mNoButton.setChecked(false);
		} else if (response.equals(NO_RESPONSE_VALUE)) {
			mNoButton.setChecked(true);
			mYesButton.setChecked(false);
		}
	}

	/**
	 * For example, with the response "1", tapping Yes unchecks it and stores "". With the response
	 * "2", tapping Yes checks Yes, unchecks No and stores "1". The buttons are redrawn afterwards.
	 */
	private void handleButtonClickForButton(View view) {
		ToggleButton button = (ToggleButton) view;

		// If this button is already active, reset it
		if(button.equals(mYesButton)) {
			if(mElement.getResponseValue().equals(YES_RESPONSE_VALUE)) {
				mYesButton.setChecked(false);
				setResponseValue("");
			} else {
				mYesButton.setChecked(true);
				mNoButton.setChecked(false);
				setResponseValue(YES_RESPONSE_VALUE);
			}
		} else if(button.equals(mNoButton)) {
			if(mElement.getResponseValue().equals(NO_RESPONSE_VALUE)) {
				mNoButton.setChecked(false);
				setResponseValue("");
			} else {
				mNoButton.setChecked(true);
				mYesButton.setChecked(false);
				setResponseValue(NO_RESPONSE_VALUE);
			}
		}

		mYesButton.invalidate();
		mNoButton.invalidate();
	}

	@Override
	public void setResponseValue(String value) {
		super.setResponseValue(value);
		// A null value falls into the else branch and gets status 7, just like a real answer.
		if(value != null && value.isEmpty()) {
			updateViewWithStatus(6);
		} else {
			updateViewWithStatus(7);
		}
	}

	@Override
	public String getMandatoryFailedMessage() {
		return (
			(null != rootActivity) ?
				rootActivity.getResources().getString(R.string.mandatory_select_answer) :
				QuickTapSurvey.getAppContext().getString(R.string.mandatory_select_answer)
			);
	}

	@Override
	public String getValidationFailedMessage() {
		return (
			(null != rootActivity) ?
				rootActivity.getResources().getString(R.string.mandatory_select_answer) :
				QuickTapSurvey.getAppContext().getString(R.string.mandatory_select_answer)
			);
	}

	/* --- LIFECYCLE TRACKING --- */

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if(context instanceof Activity) {
			rootActivity = (Activity) context;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		rootActivity = null;
	}

}
