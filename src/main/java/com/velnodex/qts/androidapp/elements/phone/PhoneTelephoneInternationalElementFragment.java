package com.velnodex.qts.androidapp.elements.phone;

import android.text.Editable;
import android.text.InputType;
import android.view.View;

import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.common.customcontrol.CustomKeyboard;

/**
 * Free-form international phone input that lets "+" appear only at the start.
 */
public class PhoneTelephoneInternationalElementFragment extends PhoneAlphanumericElementFragment {

    @Override
    public void initInputFieldInElementView(View elementView) {
        super.initInputFieldInElementView(elementView);

        mTextField.setInputType(InputType.TYPE_CLASS_PHONE);

        // Caps the limit passed to setMaxCharacters at Integer.MAX_VALUE.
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

        // A lone first character, including "+", is left as typed.
        if (length < 2) {
            return;
        }

        //Remove a plus sign typed after the first character
        if (s.charAt(s.length() - 1) == '+') {
            s.delete(length - 1, length);
        }
    }

    @Override
    protected CustomKeyboard createCustomKeyboard() {
        return new CustomKeyboard(getActivity(), mTextField, R.id.phone_intl_number_keyboard_view, R.xml.portrait_phone_number_intl_keyboard, this);
    }

}
