/*
 * Sets up a free-form international phone number field: the alphanumeric field is reused with a
 * phone input type, the configured character limit and its own international keyboard, and any "+"
 * after the first character is removed as the user types.
 */
package com.velnodex.qts.androidapp.elements.phone;

import android.text.Editable;
import android.text.InputType;
import android.view.View;

import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.common.customcontrol.CustomKeyboard;

public class PhoneTelephoneInternationalElementFragment extends PhoneAlphanumericElementFragment {

    @Override
    public void initInputFieldInElementView(View elementView) {
        super.initInputFieldInElementView(elementView);

        mTextField.setInputType(InputType.TYPE_CLASS_PHONE);

        // The configured maximum is passed on, clamped to Integer.MAX_VALUE when it is larger.
        if (getMaxChars() > Integer.MAX_VALUE) {
            mTextField.setMaxCharacters(Integer.MAX_VALUE);
        } else {
            mTextField.setMaxCharacters(getMaxChars());
        }
    }

    // Allows "+" only as the first character
    @Override
    protected void validateKeyInput(Editable s) {

        if (s == null) {
            return;
        }

        int length = s.length();

        // A single character cannot hold a misplaced "+", so there is nothing to strip.
        if (length < 2) {
            return;
        }

        //Remove any plus sign after the first character
        for (int i = 1; i < s.length(); ) {
            if (s.charAt(i) == '+') {
                s.delete(i, i + 1);
            } else {
                i++;
            }
        }
    }

    @Override
    protected CustomKeyboard createCustomKeyboard() {
        return new CustomKeyboard(getActivity(), mTextField, R.id.phone_intl_number_keyboard_view, R.xml.portrait_phone_number_intl_keyboard, this);
    }

}
