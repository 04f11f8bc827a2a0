package com.velnodex.qts.androidapp.landscape.helper.validator;

/**
 * An answer must hold a 10-digit telephone number, typed ("5551234567") or stored
 * ("(555) 123-4567" or "(555) 123-4567,89"). The extension after the comma is not checked.
 */
public class PhoneValidator extends BaseValidator {

    private static final int PHONE_NUMBER_LENGTH = 10;

    public PhoneValidator(boolean mandatory) {
        super(mandatory);
    }

    @Override
    protected InputErrorCode validateInput(String input) {
        int comma = input.indexOf(',');
        String number = (comma == -1 ? input : input.substring(0, comma))
                .replaceAll("[-\\u2002\\s()]", "");
        if (!number.matches("\\d+")) {
            return InputErrorCode.INVALID_FORMAT;
        }
        return number.length() == PHONE_NUMBER_LENGTH ? InputErrorCode.PASS : InputErrorCode.INVALID_LENGTH;
    }
}
