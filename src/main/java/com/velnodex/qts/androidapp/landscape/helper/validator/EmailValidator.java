package com.velnodex.qts.androidapp.landscape.helper.validator;

import com.velnodex.qts.androidapp.utils.EmailUtil;

/**
 * An answer must be a well-formed e-mail address (see {@link EmailUtil#isValidEmail}).
 */
public class EmailValidator extends BaseValidator {

    public EmailValidator(boolean mandatory) {
        super(mandatory);
    }

    @Override
    protected InputErrorCode validateInput(String input) {
        return EmailUtil.isValidEmail(input, true) ? InputErrorCode.PASS : InputErrorCode.INVALID_FORMAT;
    }
}
