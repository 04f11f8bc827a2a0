/*
 * Handles a telephone-number survey element with an optional extension field. Each field has its
 * own on-screen custom keyboard. Whether the extension is shown comes from the second answer's
 * value being "1". Every edit of either field rebuilds the response as "number" or
 * "number,extension", and a saved response is split back into the two fields. When the number
 * field loses focus, validation runs and an error may be shown. When a valid number is typed,
 * focus moves on to the extension.
 */
package com.velnodex.qts.androidapp.elements.phone;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.velnodex.qts.androidapp.QuickTapSurvey;
import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.common.customcontrol.CustomKeyboard;
import com.velnodex.qts.androidapp.common.helper.PhoneLimitInputFilter;
import com.velnodex.qts.androidapp.common.view.TelephoneEditText;
import com.velnodex.qts.androidapp.data.dao.SurveyElementAnswer;
import com.velnodex.qts.androidapp.utils.KeyboardUtil;

public class PhoneTelephoneElementFragment extends PhoneAlphanumericElementFragment {
    /**
     * The longest extension kept; longer text is cut to this length and the keyboard is hidden
     * once it is reached.
     */
    private static final int MAX_EXTENSION_DIGITS = 5;

    //Member variables
    private boolean mShowExtField;
    private MaterialEditText mExtTextField;
    /**
     * Created only when the extension field is shown; the extension field's focus listener uses
     * it.
     */
    private CustomKeyboard mExtKeyboard;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup viewArea = (ViewGroup) inflater.inflate(R.layout.element_phone_fragment, container, false);
        // initElementView must run first: it binds the text fields and decides mShowExtField,
        // which the keyboard setup below relies on.
        initElementView(viewArea);

        //custom keyboard inits and registers
        mCustomKeyboard = createCustomKeyboard(mTextField);
        mCustomKeyboard.registerEditText();

        if(mShowExtField) {
            mExtKeyboard = createCustomKeyboard(mExtTextField);
            mExtKeyboard.registerEditText();
        }
        return viewArea;
    }

    protected CustomKeyboard createCustomKeyboard(EditText editText) {
        // Both fields use the same keyboard view and portrait phone layout, and the fragment
        // itself is passed as the keyboard's listener.
        return new CustomKeyboard(getActivity(), editText, R.id.phone_number_keyboard_view, R.xml.portrait_phone_number_keyboard, this);
    }

    @Override
    public void initInputFieldInElementView(View elementView) {
        mTextField = (MaterialEditText) elementView.findViewById(R.id.phone_main_text);
        mExtTextField = (MaterialEditText) elementView.findViewById(R.id.phone_extension_text);

        //add text change listener
        mTextField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                //if valid auto focus to extension field
                if(mShowExtField && ((TelephoneEditText)mTextField).isValidTelephoneNumber()) {
                    mExtTextField.requestFocus();
                    mTextField.setCursorVisible(false);
                    mTextField.clearFocus();
                }

                // Runs on every edit, so the stored response always matches both fields, including
                // an empty response once both are cleared.
                setResponseValue(getTelephoneNumberAndExtension());
            }
        });

        mTextField.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                // A fresh keyboard is built on every focus gain and bound to the number field.
                mCustomKeyboard = createCustomKeyboard(mTextField);
                mCustomKeyboard.showCustomKeyboard(mTextField);
                updateViewWithStatus(1);
            } else {
                mCustomKeyboard.hideCustomKeyboard();
                // Validation runs only on losing focus, so a partial number shows no error while
                // the user is still typing.
                if (!isValid()) {
                    // Shows the validation error
                    setErrorMessage(getValidationFailedMessage());
                    updateViewWithStatus(2);
                }
            }
        });

        //disable text selection for input field
        mTextField.setLongClickable(false);
        mTextField.setTextIsSelectable(false);

        //Back button press on input field
        mTextField.setOnKeyListener((v, keyCode, event) -> {
            // Back and Enter are consumed on key up and just clear focus, which hides the keyboard
            // and triggers validation through the focus listener.
            if (event.getAction() == KeyEvent.ACTION_UP &&
                    (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ENTER)) {
                mTextField.clearFocus();
                return true;
            }
            return false;
        });


        SurveyElementAnswer[] answers = getAnswerListArray();

        //find if ext is to be shown
        if (answers != null && answers.length > 1 && answers[1] != null && answers[1].getValue() != null &&
                answers[1].getValue().equals("1")) {
            mShowExtField = true;
        }

        if(!mShowExtField){
            // A hidden extension field is also disabled and made unfocusable, so focus navigation
            // cannot land on it.
            mExtTextField.setEnabled(false);
            mExtTextField.setFocusable(false);
            mExtTextField.setFocusableInTouchMode(false);
            mExtTextField.setVisibility(View.GONE);
        } else {  // Show the ext input field
            // Next-focus ids let keyboard navigation move from the number field to the extension.
            mTextField.setNextFocusDownId(R.id.phone_extension_text);
            mTextField.setNextFocusForwardId(R.id.phone_extension_text);
            initExtensionFieldInElementView();
        }
    }


    public void initExtensionFieldInElementView() {
        //Setting Max Character size (Extension)
        InputFilter[] phoneExtensionFilterArray = new InputFilter[1];
        // This input filter is applied to each edit before the text watcher below sees the result.
        phoneExtensionFilterArray[0] = new PhoneLimitInputFilter();
        mExtTextField.setFilters(phoneExtensionFilterArray);

        //add text change listener
        setExtensionTextChangedListener();

        mExtTextField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(hasFocus) {
                    mExtKeyboard.showCustomKeyboard(mExtTextField);
                    updateViewWithStatus(1);
                } else {
                    mExtKeyboard.hideCustomKeyboard();
                }
            }
        });

        //Back button press on input field
        mExtTextField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Unlike the number field, only Back is handled here; Enter is passed on.
                if (event.getAction() == KeyEvent.ACTION_UP &&
                        keyCode == KeyEvent.KEYCODE_BACK){
                    mExtTextField.clearFocus();
                    return true;
                }
                return false;
            }
        });

    }

    protected void setExtensionTextChangedListener() {
        mExtTextField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                //if length is more than 5, delete the characters after 5
                if (s.length() > MAX_EXTENSION_DIGITS) {
                    s.replace(0, s.length(), s.toString(), 0, MAX_EXTENSION_DIGITS);
                } else {
                    setResponseValue(getTelephoneNumberAndExtension());
                }

                //if length is equal to max allowed then auto deactivate keypad
                if(s.length() == MAX_EXTENSION_DIGITS) {
                    KeyboardUtil.hideKeyboard(getActivity());
                }
            }
        });
    }

    @Override
    protected void updateUiWithResponseValue(String responseValue) {
        // In case change in responseValue happens in editing mode
        // get number and extension and update view
        String[] phoneNumberAndExtension = responseValue.split(",");

        // Cursors are moved to the end so that further typing appends.
        mTextField.setText(phoneNumberAndExtension[0]);
        //set cursor at the last
        mTextField.setSelection(mTextField.getText().length());

        if(phoneNumberAndExtension.length > 1) {
            mExtTextField.setText(phoneNumberAndExtension[1]);
            //set cursor at the last
            mExtTextField.setSelection(mExtTextField.getText().length());
        }
    }

    @Override
    public boolean isValid() {

        // Before the views are bound there is nothing to check, so the element counts as valid.
        if (mTextField == null || mExtTextField == null) {
            return true;
        }

        // Valid when both fields are empty, or when the number is valid whatever the extension
        // holds. An extension entered with an empty number is invalid.
        return (((TelephoneEditText) mTextField).isEmptyTelephoneNumber()
                && mExtTextField.getText().toString().isEmpty()) ||
                ((TelephoneEditText) mTextField).isValidTelephoneNumber();
    }

    @Override
    public String getValidationFailedMessage() {

        if (mTextField == null || mExtTextField == null) {
            // Each message uses the root activity's resources when present, and the application
            // context otherwise.
            return (rootActivity != null) ? rootActivity.getResources().getString(R.string.mandatory_enter_answer) : QuickTapSurvey.getAppContext().getString(R.string.mandatory_enter_answer);
        }

        // Both fields empty gives the "enter an answer" message; anything else that failed gives
        // the telephone format message.
        if (((TelephoneEditText) mTextField).isEmptyTelephoneNumber()
                && mExtTextField.getText().toString().isEmpty()) {
            return (rootActivity != null) ? rootActivity.getResources().getString(R.string.mandatory_enter_answer) : QuickTapSurvey.getAppContext().getString(R.string.mandatory_enter_answer);
        }

        return (rootActivity != null) ? rootActivity.getResources().getString(R.string.validation_telephone) : QuickTapSurvey.getAppContext().getString(R.string.validation_telephone);
    }

    //returns "number" or "number,extension" or ""(empty)
    public String getTelephoneNumberAndExtension(){
        String telephoneNumber = mTextField.getText().toString();
        String telephoneExtension = mExtTextField.getText().toString();

        // The emptiness of the number is judged by TelephoneEditText, not by the raw text, while
        // the extension is checked as plain text.
        if (((TelephoneEditText) mTextField).isEmptyTelephoneNumber()
                && telephoneExtension.isEmpty()) {
            return "";
        }

        if(telephoneExtension.isEmpty()) {
            return telephoneNumber;
        }

        // For example, "5551234" with extension "12" gives "5551234,12".
        return telephoneNumber + "," + telephoneExtension;
    }

}
