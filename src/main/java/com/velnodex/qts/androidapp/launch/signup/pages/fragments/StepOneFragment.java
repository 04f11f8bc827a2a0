/*
 * Shows the first sign-up page, with name, business email, password and phone fields plus a terms
 * checkbox, and checks those inputs on the device before anything is sent. Each text field clears
 * its error as the user types and rechecks when it loses focus, and validateFormClientSide runs
 * all the checks at once for the presenter. The checkbox state is kept locally, forwarded to the
 * INewSignUpPresenter given through setPresenter, and drives a visible warning. getSignUpData
 * copies the typed values into the shared NewSignUpData, and showValidationMessageFromServer
 * places server-side errors under the field picked by the NAME_FIELD, EMAIL_FIELD or
 * PASSWORD_FIELD index.
 */
package com.velnodex.qts.androidapp.launch.signup.pages.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.velnodex.qts.androidapp.QuickTapSurvey;
import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.launch.signup.NewSignUpActivityPresenter;
import com.velnodex.qts.androidapp.launch.signup.data.NewSignUpData;
import com.velnodex.qts.androidapp.launch.signup.interfaces.INewSignUpPresenter;
import com.velnodex.qts.androidapp.launch.signup.interfaces.ISignUpPage;
import com.velnodex.qts.androidapp.protocol.response.SignUpResponse;
import com.velnodex.qts.androidapp.utils.KeyboardUtil;
import com.velnodex.qts.androidapp.utils.LanguageUtil;

import java.util.Map;

public class StepOneFragment extends Fragment implements ISignUpPage {

    /**
     * Field indices accepted by showValidationMessageFromServer; any other value is ignored.
     */
    public static final int NAME_FIELD = 0;
    public static final int EMAIL_FIELD = 1;
    public static final int PASSWORD_FIELD = 2;
    /**
     * Mirrors the checkbox; validateFormClientSide reads it to decide whether to show the terms
     * warning.
     */
    private boolean termsAndPolicyCheckBoxChecked = false;
    private static final String STEP_ONE_FRAGMENT_DEBUG_FLAG = "StepOneFragment";

    private TextInputLayout mNameTextInput;
    private TextInputLayout mEmailTextInput;
    private TextInputLayout mPasswordTextInput;
    private TextInputLayout mPhoneNumberTextInput;

    private NewSignUpActivityPresenter newSignUpActivityPresenter;
    /**
     * Set through setPresenter. The checkbox listener calls it, so it must be set before the user
     * toggles the box, or the call throws and the exception is only logged.
     */
    private INewSignUpPresenter newSignUpPresenter;

    private TextView termsAndPolicyMessageTextView;
    private TextView tvVerbiage;
    private View spaceView;

    @Override
    public Map<Integer, Integer> getPageIndicatorMap() {
        // Step one supplies no indicator map and returns null.
        return null;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.step_one_fragment, container, false);
        LanguageUtil.updateSystemResourceWithCurrentLanguage();
        mNameTextInput = (TextInputLayout) (view.findViewById(R.id.name_input_layout));
        int nameMaxLength;
        mNameTextInput.setHint(QuickTapSurvey.getAppContext().getString(R.string.name));
        EditText editText = (EditText) view.findViewById(R.id.etName);
        nameMaxLength = QuickTapSurvey.getAppContext().getResources().getInteger(R.integer.name_max_length_sign_up);
        // Name, phone and password lengths are capped by a LengthFilter read from integer
        // resources; the email field is limited by a different mechanism below.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(nameMaxLength)});

        mEmailTextInput = (TextInputLayout) (view.findViewById(R.id.email_input_layout));
        mEmailTextInput.setHint(QuickTapSurvey.getAppContext().getString(R.string.business_email));
        mPhoneNumberTextInput = (TextInputLayout)(view.findViewById(R.id.phone_input_layout));
        mPhoneNumberTextInput.setHint(QuickTapSurvey.getAppContext().getString(R.string.phone_number));

        EditText phoneNumberEditText = (EditText) view.findViewById(R.id.etPhoneNumber);
        int phoneNumberMaxLength = QuickTapSurvey.getAppContext().getResources().getInteger(R.integer.phone_number_max_length_sign_up);
        phoneNumberEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(phoneNumberMaxLength)});

        mPasswordTextInput = (TextInputLayout) (view.findViewById(R.id.password_input_layout));
        mPasswordTextInput.setHint(QuickTapSurvey.getAppContext().getString(R.string.password));
        // Masks the password characters as they are typed.
        mPasswordTextInput.getEditText().setTransformationMethod(new PasswordTransformationMethod());
        EditText pwEditText = (EditText) view.findViewById(R.id.etPassword);
        int passwordMaxLength = QuickTapSurvey.getAppContext().getResources().getInteger(R.integer.password_max_length_sign_up);
        pwEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(passwordMaxLength)});
        // Attaches the error-clearing, focus and Done-key listeners to the name, email and
        // password fields, so the three text inputs above must already be looked up.
        addEditTextListener();

        // Rejects a whole insertion that contains any whitespace: returning "" drops the inserted
        // text, so pasting "a b" adds nothing, while returning null keeps space-free input as
        // typed.
        InputFilter whiteSpaceFilter = (new InputFilter() {
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                for (int i = start; i < end; i++) {
                    if (Character.isWhitespace(source.charAt(i))) {
                        return "";
                    }
                }
                return null;
            }
        });
        // setFilters replaces the email field's filter list, so only the whitespace filter applies
        // there; its length limit is enforced in afterTextChanged instead.
        mEmailTextInput.getEditText().setFilters(new InputFilter[]{whiteSpaceFilter});

        TextView tvTermsAndPolicy = (TextView) view.findViewById(R.id.tvTermsAndConditions);
        // Renders the HTML link text, and LinkMovementMethod makes the links tappable.
        tvTermsAndPolicy.setText(Html.fromHtml(LanguageUtil.getTermsAndPolicyLink()));
        tvTermsAndPolicy.setMovementMethod(LinkMovementMethod.getInstance());


        AppCompatCheckBox termsAndPolicyCheckBox = (AppCompatCheckBox) view.findViewById(R.id.cbCheckBox);
        termsAndPolicyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                try {
                    // The local flag is set before the presenter call, so it stays current even if
                    // that call throws and the exception is logged below.
                    termsAndPolicyCheckBoxChecked = isChecked;
                    newSignUpPresenter.checkBoxOnTermsAndPolicy(isChecked);
                    if (termsAndPolicyCheckBoxChecked) {
                        hideValidationMsgForTermsAndPolicy();
                    } else {
                        showValidationMsgForTermsAndPolicy();
                    }

                } catch (Exception e) {
                    Log.w(STEP_ONE_FRAGMENT_DEBUG_FLAG, "Error occurred: " + e.getMessage(), e);
                }
            }
        });


        spaceView = view.findViewById(R.id.spaceView);
        tvVerbiage = view.findViewById(R.id.tvVerbiage);
        tvVerbiage.setText(QuickTapSurvey.getAppContext().getString(R.string.as_part_of_your_free_trial));

        termsAndPolicyMessageTextView = (TextView) view.findViewById(R.id.tvTcp);
        termsAndPolicyMessageTextView.setText(QuickTapSurvey.getAppContext().getString(R.string.please_accept_the_terms_and_conditions_to_continue));
        // The terms warning starts hidden; INVISIBLE keeps its space in the layout, while
        // spaceView is removed with GONE.
        hideValidationMsgForTermsAndPolicy();

        // Tapping the spacer or the trial text dismisses the keyboard.
        addTouchEventListener(spaceView);
        addTouchEventListener(tvVerbiage);

        return view;
    }

    private void addTouchEventListener(View view){
        if(view != null){
            // Returns false so the touch is not consumed and normal handling continues; the
            // activity check keeps hideKeyboard away from a detached or finishing screen.
            view.setOnTouchListener((v, event) -> {
                if (getActivity() != null && !getActivity().isFinishing()){
                    KeyboardUtil.hideKeyboard(getActivity());
                }
                return false;
            });
        }
    }

    private void addEditTextListener() {
        mNameTextInput.getEditText().addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit clears the error shown under the name; full validation waits until the
                // field loses focus.
                mNameTextInput.setError("");
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mNameTextInput.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!(hasFocus))
                    validateName();
            }
        });

        mEmailTextInput.getEditText().addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mEmailTextInput.setError("");
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Trims overlong email text: with a limit of N, an N+1 character result is cut to
                // its first N characters and the cursor is moved to the end. The setText call
                // fires this watcher again, but the text is then within the limit, so it stops
                // there.
                if (editable.length() > QuickTapSurvey.getAppContext().getResources().getInteger(R.integer.email_max_length_sign_up)) {
                    mEmailTextInput.getEditText().setText(editable.subSequence(0, QuickTapSurvey.getAppContext().getResources().getInteger(R.integer.email_max_length_sign_up)));
                    mEmailTextInput.getEditText().setSelection(mEmailTextInput.getEditText().length());
                }
            }
        });

        mEmailTextInput.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!(hasFocus))
                    validateEmail();
            }
        });

        mPasswordTextInput.getEditText().addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mPasswordTextInput.setError("");
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mPasswordTextInput.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!(hasFocus))
                    validatePassword();
            }
        });

        mPasswordTextInput.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Validates on the Done key; returning false leaves the keyboard's default Done
                // handling in place.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    validatePassword();
                }
                return false;
            }
        });

    }

    public void setPresenter(INewSignUpPresenter presenter) {
        this.newSignUpPresenter = presenter;
    }

    public boolean validateFormClientSide() {
        // Shows the terms warning when unchecked; the returned value comes from the three field
        // checks.
        if (!termsAndPolicyCheckBoxChecked) {
            showValidationMsgForTermsAndPolicy();
        }
        // Uses the non-short-circuit & so all three validators run and each field shows its own
        // error, even after an earlier one fails.
        return (validateName() & validateEmail() & validatePassword());
    }

    public NewSignUpData getSignUpData(NewSignUpData newSignUpData) {
        // Writes into the caller's object and returns it, leaving its other fields untouched; the
        // phone is trimmed, and the other values are taken as typed.
        newSignUpData.setName(mNameTextInput.getEditText().getText().toString());
        newSignUpData.setEmailAddress(mEmailTextInput.getEditText().getText().toString());
        newSignUpData.setPassword(mPasswordTextInput.getEditText().getText().toString());
        newSignUpData.setPhoneNumber(mPhoneNumberTextInput.getEditText().getText().toString().trim());

        return newSignUpData;
    }

    public void setNewSignUpMainPresenter(NewSignUpActivityPresenter mainPresenter) {
        this.newSignUpActivityPresenter = mainPresenter;
        // Attaching this page also marks SIGN_STEP_ONE as the presenter's current page.
        this.newSignUpActivityPresenter.currentPage = NewSignUpActivityPresenter.PageType.SIGN_STEP_ONE;
    }

    private boolean validateName() {
        // Clears any previous error, including one set from the server, before checking.
        mNameTextInput.setErrorEnabled(false);
        mNameTextInput.setError("");

        // The name is trimmed, so input made only of spaces counts as empty.
        String name = mNameTextInput.getEditText().getText().toString().trim();
        // Empty input fails first; otherwise the pattern rejects any name containing <, > or a
        // double quote, e.g. "Jo <b>" fails while "Jo Ann" passes.
        if(name.isEmpty()) {
            mNameTextInput.setError(getErrorString(SignUpResponse.Error.NAME_EMPTY));
            return false;
        } else if(!matchRegex(name, "^((?![<>\"]).)*$")) {
            mNameTextInput.setError(getErrorString(SignUpResponse.Error.NAME_INVALID));
            return false;
        }

        return true;
    }

    private boolean validateEmail() {
        mEmailTextInput.setErrorEnabled(false);
        mEmailTextInput.setError("");

        // Not trimmed, unlike the name; the whitespace filter blocks typed spaces.
        String email = mEmailTextInput.getEditText().getText().toString();
        if(email.isEmpty()) {
            mEmailTextInput.setError(getErrorString(SignUpResponse.Error.EMAIL_EMPTY));
            return false;
        } else if(!matchRegex(email, "^[-!#$%&\'*+/0-9=?A-Z^_a-z{|}~](\\.?[-!#$%&\'*+/0-9=?A-Z^_a-z{|}~])*@[a-zA-Z0-9](-?[a-zA-Z0-9])*(\\.[a-zA-Z0-9](-?[a-zA-Z0-9])*)+$")) {
            mEmailTextInput.setError(getErrorString(SignUpResponse.Error.EMAIL_INVALID));
            return false;
        }

        return true;
    }

    private boolean validatePassword() {
        mPasswordTextInput.setErrorEnabled(false);
        mPasswordTextInput.setError("");

        // Taken as typed without trimming, so spaces count toward the rules.
        String password = mPasswordTextInput.getEditText().getText().toString();
        if(password.isEmpty()) {
            mPasswordTextInput.setError(getErrorString(SignUpResponse.Error.PASSWORD_EMPTY));
            return false;
        }

        // The lookaheads require at least eight characters, a digit, a lowercase letter and an
        // uppercase letter, e.g. "Passw0rd" passes and "password1" fails for lack of an uppercase
        // letter. The last lookahead is met by any other character, so the forbidden characters
        // are checked separately below.
        if(!matchRegex(password, "^.*(?=.{8,32})(?=.*\\d)(?=.*[a-z])(?=.*[A-Z])(?=.*[^<>\"]).*$")) {
            mPasswordTextInput.setError(getErrorString(SignUpResponse.Error.PASSWORD_INVALID));
            return false;
        }

        // Rejects a password containing a double quote, < or >, e.g. "Passw0rd<" passes the check
        // above but fails here.
        if(matchRegex(password, ".*[\"<>]+.*")) {
            mPasswordTextInput.setError(getErrorString(SignUpResponse.Error.PASSWORD_INVALID));
            return false;
        }

        return true;
    }

    /**
     * Maps a validation error to its localized message. All three password errors share the
     * complexity message, and an error with no case here yields an empty string.
     */
    private String getErrorString(SignUpResponse.Error error) {
        switch(error) {
            case NAME_EMPTY:
                return QuickTapSurvey.getAppContext().getResources().getString(R.string.name_empty_error);
            case USERNAME_EMPTY:
                return QuickTapSurvey.getAppContext().getResources().getString(R.string.username_empty_error);
            case USERNAME_INVALID:
                return QuickTapSurvey.getAppContext().getResources().getString(R.string.username_invalid_error);
            case USERNAME_NOT_UNIQUE:
                return QuickTapSurvey.getAppContext().getResources().getString(R.string.username_unique_error);
            case EMAIL_EMPTY:
                return QuickTapSurvey.getAppContext().getResources().getString(R.string.email_empty_error);
            case EMAIL_INVALID:
                return QuickTapSurvey.getAppContext().getResources().getString(R.string.email_invalid_error);
            case EMAIL_NOT_UNIQUE:
                return QuickTapSurvey.getAppContext().getResources().getString(R.string.email_unique_error);
            case PASSWORD_EMPTY:
            case PASSWORD_INVALID:
            case PASSWORD_COMPLEXITY_FAIL:
                return QuickTapSurvey.getAppContext().getResources().getString(R.string.password_complexity_error);
            case NAME_INVALID:
                return QuickTapSurvey.getAppContext().getResources().getString(R.string.name_invalid_error);
        }

        return "";
    }

    private boolean matchRegex(String target, String regex) {
        // String.matches requires the whole target to match the pattern, not just part of it.
        return target.matches(regex);
    }

    /**
     * Failures while changing visibility are printed rather than thrown, e.g. when called before
     * onCreateView has looked up the message view.
     */
    public void showValidationMsgForTermsAndPolicy() {
        try {
            termsAndPolicyMessageTextView.setVisibility(View.VISIBLE);
            if (spaceView != null) {
                spaceView.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the message but keeps its layout space, and removes the spacer; failures are logged.
     */
    public void hideValidationMsgForTermsAndPolicy() {
        try {
            termsAndPolicyMessageTextView.setVisibility(View.INVISIBLE);
            if (spaceView != null) {
                spaceView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Log.e(STEP_ONE_FRAGMENT_DEBUG_FLAG, e.getMessage(), e);
        }
    }

    public void showValidationMessageFromServer(String err, int fieldIndex) {
        // Shows the server's text as given under the chosen field; the next local validation of
        // that field clears it.
        switch (fieldIndex) {
            case NAME_FIELD :
                mNameTextInput.setError(err);
                break;
            case EMAIL_FIELD :
                mEmailTextInput.setError(err);
                break;
            case PASSWORD_FIELD :
                mPasswordTextInput.setError(err);
                break;
            default :
        }
    }
}
