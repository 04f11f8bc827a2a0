/*
 * Base for questions answered by tapping one button that opens a separate answer view.
 * onCreateView inflates the shared tap-to-answer layout and runs the base initElementView, which
 * this class extends to wire the button. The button shows a gray hint until the element has a
 * response, then shows that response. A tap moves focus to the description, which hides the
 * keyboard, then calls the subclass's goToAnswerView.
 */
package com.velnodex.qts.androidapp.elements.phone;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velnodex.qts.androidapp.R;

/**
 * An abstract base class of all element fragments that have a button element view.
 * Extends PhoneBaseElementFragment.
 */
abstract public class PhoneBaseTapToAnswerElementFragment extends PhoneBaseElementFragment implements View.OnClickListener {
	protected Button mTapToAnswerButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Layout must contain the tap_to_answer_button and the ids the base class looks up.
		View rootView = inflater.inflate(
				R.layout.element_tap_to_answer_fragment, container, false);
		
		initElementView(rootView);
		
		return rootView;
	}
	
	@Override
	public void initElementView(View elementView) {
		super.initElementView(elementView);
		
		initTapToAnswerButtonInElementView(elementView);
	}
	
	/**
	 * Requires an attached activity for the padding dimension.
	 */
	protected void initTapToAnswerButtonInElementView(View elementView){
		if (elementView == null) return ;
		
		mTapToAnswerButton = (Button) elementView.findViewById(R.id.tap_to_answer_button);
		mTapToAnswerButton.setOnClickListener(this);
		mTapToAnswerButton.setCompoundDrawablePadding(
				(int)getActivity().getResources().getDimension(R.dimen.tap_to_answer_button_image_padding));
		
		initTapToAnswerButtonText();
	}
	
	protected void initTapToAnswerButtonText() {
		// A null element falls into the else branch and calls getTapToAnswerButtonText, which then
		// reads mElement.
		if (mElement != null && TextUtils.isEmpty(mElement.getResponseValue())) {
			mTapToAnswerButton.setText(getDefaultTapToAnswerButtonText());
			mTapToAnswerButton.setTextColor(getResources().getColor(R.color.qts_gray));
		} else {
			mTapToAnswerButton.setTextColor(getResources().getColor(R.color.material_blue_grey_800));
			mTapToAnswerButton.setText(getTapToAnswerButtonText());
		}
	}

	@Override
	public void onClick(View v) {
        // this will clear keyboard being up when answer buttons get pressed
        mElementDescriptionTextView.requestFocus();

		goToAnswerView();
	}
	
	abstract protected void goToAnswerView();

	@Override
	public String getMandatoryFailedMessage() {
		return getActivity().getResources().getString(R.string.mandatory_select_answer);
	}
	
	protected String getDefaultTapToAnswerButtonText() {
		return getActivity().getResources().getString(R.string.hint_tap_to_select);
	}
	
	protected String getTapToAnswerButtonText() {
		return mElement.getResponseValue();
	}
}
