/*
 * Zip code entry for five characters, or five plus a dash and four. It reuses the alphanumeric
 * input but switches to a number keyboard and a ten-character cap. A text watcher inserts or drops
 * the dash at the sixth character, keeps the response value in sync and moves focus on once ten
 * characters are entered. isValid accepts only lengths 0, 5 or 10, and the failure message tells
 * an empty field apart from a malformed one.
 */
package com.velnodex.qts.androidapp.elements.phone;

import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;

import com.velnodex.qts.androidapp.QuickTapSurvey;
import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.common.customcontrol.CustomKeyboard;
import com.velnodex.qts.androidapp.utils.KeyboardUtil;

public class PhoneZipCodeElementFragment extends PhoneAlphanumericElementFragment {
	/**
	 * Character counts, not digit counts: ten includes the dash, as in 12345-6789.
	 */
	private static final int ZERO_DIGIT_ZIP = 0;
	private static final int FIVE_DIGIT_ZIP = 5;
	private static final int TEN_DIGIT_ZIP = 10;

	@Override
	public void initInputFieldInElementView(View v) {
		super.initInputFieldInElementView(v);

		// zip code is only valid with numbers and '-' sign
		mTextField.setInputType(InputType.TYPE_CLASS_NUMBER);

		InputFilter[] filter = new InputFilter[1];

		// The cap counts the dash, so 12345-6789 is the longest text the field takes.
		filter[0] = new InputFilter.LengthFilter(TEN_DIGIT_ZIP);
		mTextField.setFilters(filter);

	}

	@Override
	protected CustomKeyboard createCustomKeyboard() {
		return new CustomKeyboard(getActivity(), mTextField, R.id.number_keyboard_view, R.xml.portrait_number_keyboard, this);
	}

	@Override
	protected void setTextChangedListener() {
		// keeps the element's response value in sync with the text field
		mTextField.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				setResponseValue(s.toString());

				// Keeps the cursor at the end, which matters after the setText rewrites in
				// onTextChanged.
				mTextField.setSelection(mTextField.getText().length());

				// then automatically lose focus
				if (mElement.getResponseValue().length() == TEN_DIGIT_ZIP)
				{
					KeyboardUtil.hideKeyboard(getActivity());
					if (mTextField.focusSearch(View.FOCUS_DOWN) != null)
					{
						mTextField.focusSearch(View.FOCUS_DOWN).requestFocus();
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Typing a sixth digit into 12345 gives 123456, which is rewritten to 12345-6;
				// deleting the 6 from 12345-6 leaves 12345-, whose trailing dash is then dropped
				// to give 12345. Each rewrite re-enters this watcher with seven or five
				// characters, so it does not repeat.
				if (mTextField.getText().length() == 6) {

					if (count > 0) {
						mTextField.setText(mTextField.getText().subSequence(ZERO_DIGIT_ZIP, FIVE_DIGIT_ZIP)
								+ "-"
								+ mTextField.getText().subSequence(FIVE_DIGIT_ZIP, 6));
					} else {
						int mLength = mTextField.getText().length();
						mTextField.setText(mTextField.getText().delete(mLength - 1, mLength));
					}
				}
			}
		});
	}
	
    @Override
    public boolean isValid() {
		// Only the length is checked: e.g. 12345 and 12345-6789 pass, while 1234 or 12345-67 fail.
		int mLength = mElement.getResponseValue().length();

		// Blank or 5/10 digit cases are valid for zip code entry.
		return mLength == ZERO_DIGIT_ZIP || mLength == FIVE_DIGIT_ZIP || mLength == TEN_DIGIT_ZIP;
    }
	
    @Override
    public String getValidationFailedMessage() {
        try {            
            // Without a field this falls back to the "enter answer" text, and the catch below does
            // the same for any exception.
            if (mTextField == null) {                
                return (rootActivity != null) ? rootActivity.getResources().getString(R.string.mandatory_enter_answer) :  
                	QuickTapSurvey.getAppContext().getString(R.string.mandatory_enter_answer);
            }           

            if (mTextField.getText().length() == ZERO_DIGIT_ZIP) {
				return (rootActivity != null) ? rootActivity.getResources().getString(R.string.mandatory_enter_answer) :
						QuickTapSurvey.getAppContext().getString(R.string.mandatory_enter_answer);
			} else {
            	return (rootActivity != null) ? rootActivity.getResources().getString(R.string.validation_zip_code) :
						QuickTapSurvey.getAppContext().getString(R.string.validation_zip_code);
			}
        } catch (Exception e) {
            return (rootActivity != null) ? rootActivity.getResources().getString(R.string.mandatory_enter_answer) :  
                	QuickTapSurvey.getAppContext().getString(R.string.mandatory_enter_answer);
	    }
    }
    
}
