/*
 * A text-input survey element for email addresses. It sets an email keyboard without suggestions,
 * counts an empty response as valid, and otherwise delegates format checking to EmailUtil. Message
 * strings come from the activity when one is attached, else from the application context.
 */
package com.velnodex.qts.androidapp.elements.phone;

import android.text.InputType;
import android.text.TextUtils;
import android.view.View;

import com.velnodex.qts.androidapp.QuickTapSurvey;
import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.utils.EmailUtil;

public class PhoneEmailElementFragment extends PhoneBaseTextInputElementFragment {

    /**********************************
     * SCHEDULING AND LAYOUT
     *********************************/

    @Override
    public void initInputFieldInElementView(View rootView) {
        super.initInputFieldInElementView(rootView);
        // The class combines with the email variation and no-suggestions flag, so the keyboard
        // offers an email layout and no autocorrect candidates.
        mTextField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    }

    /**********************************
     * VALIDATION
     *********************************/


    /**
     * @return false if the response value is not a valid email address, true otherwise
     */
    @Override
    public boolean isValid() {
        // An empty response passes this check. Otherwise EmailUtil decides, given the element's
        // mandatory flag.
        return TextUtils.isEmpty(mElement.getResponseValue()) || EmailUtil.isValidEmail(mElement.getResponseValue(), getElement().getMandatory());
    }

    @Override
    public String getValidationFailedMessage() {
        // An empty response gets the enter-an-answer message; any other failing value gets the
        // email-format message.
        return (mElement != null && TextUtils.isEmpty(mElement.getResponseValue())) ? rootActivity != null ? rootActivity.getResources().getString(R.string.mandatory_enter_answer) : QuickTapSurvey.getAppContext().getString(R.string.mandatory_enter_answer)
                : rootActivity != null ? rootActivity.getResources().getString(R.string.validation_email) : QuickTapSurvey.getAppContext().getString(R.string.validation_email);
    }

    @Override
    public String getMandatoryFailedMessage() {
        return rootActivity != null ? rootActivity.getResources().getString(R.string.mandatory_email) : QuickTapSurvey.getAppContext().getString(R.string.mandatory_email);
    }
}
