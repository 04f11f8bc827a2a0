/*
 * Postal-code answer field built on the alphanumeric element, using a custom keyboard whose
 * allowed keys follow the answer typed so far. A text watcher adds a space after the third
 * character and removes it when the fourth is deleted, so a full answer has 7 characters, such as
 * "A1B 2C3". After each change the response is stored and the keyboard is switched between
 * letters, digits and a complete state; once 7 characters are reached the keyboard hides and the
 * field loses focus.
 */
package com.velnodex.qts.androidapp.elements.phone;

import android.text.Editable;
import android.text.TextWatcher;

import com.velnodex.qts.androidapp.QuickTapSurvey;
import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.common.customcontrol.CustomKeyboard;
import com.velnodex.qts.androidapp.common.customcontrol.PostalCodeKeyboard;

public class PhonePostalCodeElementFragment extends PhoneAlphanumericElementFragment
{

    /*==============================================================================================
     * Member Variables
     *============================================================================================*/

    private int currentUserInputLength;

    /*==============================================================================================
     * UI Methods
     *============================================================================================*/

    @Override
    protected CustomKeyboard createCustomKeyboard ()
    {
        return new PostalCodeKeyboard(
                getActivity(), mTextField, R.id.postal_code_keyboard_view,
                R.xml.portrait_alpha_numeric_keyboard, this);
    }

    @Override
    protected void setTextChangedListener ()
    {
        mTextField.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged (CharSequence charSequence, int i, int i1, int i2)
            {

            }

            @Override
            public void onTextChanged (CharSequence s, int start, int before, int count)
            {
                currentUserInputLength = count;

                // If start character is 3 (we've just inserted a char into position 3) and count > 0
                if (start == 3 && count > 0)
                {
                    String str = s.toString();
                    str = str.substring(0, 3) + " " + str.substring(3);
                    mTextField.setText(str);
                    mTextField.setSelection(str.length());
                }
                else if (start == 4 && count == 0 && s.length() == 4)
                {
                    // Replace string with only first 3 chars.
                    String str = s.toString();
                    str = str.substring(0, 3);
                    mTextField.setText(str);
                    mTextField.setSelection(str.length());
                }
            }

            @Override
            public void afterTextChanged (Editable editable)
            {
                // This also runs after the programmatic setText calls above, so the response
                // always holds the reformatted text.
                setResponseValue(editable.toString());
                toggleAllowedInputsWithCurrentResponse(mTextField.getText().toString());

                if (mElement.getResponseValue().length() == 7)
                {
                    mCustomKeyboard.hideCustomKeyboard();
                    mTextField.clearFocus();
                }
            }
        });
    }

    private void toggleAllowedInputsWithCurrentResponse (String response)
    {
        if (mCustomKeyboard == null)
        {
            return;
        }

        // Letters are expected at positions 0, 2 and 4, digits at the other positions, and the
        // complete state applies once isValid accepts the answer.
        if (isNextInputAlphaWithCurrentResponse(response))
        {
            ((PostalCodeKeyboard) mCustomKeyboard).updateKeyboardState(PostalCodeKeyboard.STATE_LETTERS);
        }
        else if (isValid())
        {
            ((PostalCodeKeyboard) mCustomKeyboard).updateKeyboardState(PostalCodeKeyboard.STATE_COMPLETE);
        }
        else
        {
            ((PostalCodeKeyboard) mCustomKeyboard).updateKeyboardState(PostalCodeKeyboard.STATE_DIGITS);
        }
    }

    @Override
    public void keyboardWillAppear ()
    {
        toggleAllowedInputsWithCurrentResponse(mElement.getResponseValue());
        super.keyboardWillAppear();
    }

    private boolean isNextInputAlphaWithCurrentResponse (String response)
    {
        // Spaces are ignored when counting, so "A1B 2" counts as 4 characters and asks for a
        // letter next.
        int valueLength = response.replaceAll(" ", "").length();

        if (valueLength == 0 || valueLength == 2 || valueLength == 4)
        {
            return true;
        }

        return false;
    }

    /*==============================================================================================
     * Helpers
     *============================================================================================*/

    @Override
    public boolean isValid ()
    {
        // An empty answer also counts as valid; only partial answers of other lengths fail.
        return mElement.getResponseValue().length() == 0 || mElement.getResponseValue().length() == 7;
    }

    /*==============================================================================================
     * Getters/Setters
     *============================================================================================*/

    @Override
    public String getValidationFailedMessage ()
    {
        // The text comes from the attached activity when there is one and from the application
        // context otherwise.
        if (currentUserInputLength == 0)
        {
            return rootActivity != null ? rootActivity.getResources().getString(R.string.validation_postal_code) :
                    QuickTapSurvey.getAppContext().getString(R.string.validation_postal_code);
        }

        return rootActivity != null ? rootActivity.getResources().getString(R.string.validation_postal_code) :
                QuickTapSurvey.getAppContext().getString(R.string.validation_postal_code);
    }
}
