/*
 * Website-address question that uses the shared text input with a URI keyboard and no suggestions.
 * Its response value is checked by WebsiteUtil, and failures map to either an "enter answer"
 * prompt or a website-format message.
 */
package com.velnodex.qts.androidapp.elements.phone;

import android.text.InputType;
import android.text.TextUtils;
import android.view.View;

import com.velnodex.qts.androidapp.QuickTapSurvey;
import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.utils.WebsiteUtil;

public class PhoneWebsiteElementFragment extends
		PhoneBaseTextInputElementFragment {

	@Override
	public void initInputFieldInElementView(View v) {
		super.initInputFieldInElementView(v);

		mTextField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
	}
	
	@Override
	public boolean isValid() {
		// An empty response passes here; any other value is judged by WebsiteUtil, which is also
		// given the element's mandatory flag.
		return TextUtils.isEmpty(mElement.getResponseValue()) || 
				WebsiteUtil.isValidWebsite(mElement.getResponseValue(), getElement().getMandatory());
	}

	@Override
	public String getMandatoryFailedMessage() {
		// Uses the hosting activity's resources when rootActivity is set, otherwise the
		// application context, so a message is still produced when rootActivity is null.
		return rootActivity != null ? rootActivity.getResources().getString(R.string.mandatory_website)
				: QuickTapSurvey.getAppContext().getString(R.string.mandatory_website);
	}
	
	@Override
	public String getValidationFailedMessage() {
		if (mTextField == null) {
			return "";
		}
	
		// An empty field asks for an answer, while any typed text that failed validation gets the
		// website-format message.
		if (mTextField.getText().length() == 0) {
			return rootActivity != null ? rootActivity.getResources().getString(R.string.mandatory_enter_answer)
					: QuickTapSurvey.getAppContext().getString(R.string.mandatory_enter_answer);
		} else {
			return rootActivity != null ? rootActivity.getResources().getString(R.string.validation_website)
					: QuickTapSurvey.getAppContext().getString(R.string.validation_website);
		}
	}

}
