package com.velnodex.qts.androidapp.landscape.helper.validator;

/**
 * An answer must have one of the allowed lengths, e.g. {7} for a postal code "A1A 1A1" or
 * {5, 10} for a zip code "12345" / "12345-6789". With no lengths set any length passes.
 */
public class LengthValidator extends BaseValidator {

    private int[] lengths = new int[0];

    public LengthValidator(boolean mandatory) {
        super(mandatory);
    }

    /**
     * Sets the allowed answer lengths in characters.
     */
    public void setLength(int[] lengths) {
        this.lengths = lengths == null ? new int[0] : lengths;
    }

    @Override
    protected InputErrorCode validateInput(String input) {
        if (lengths.length == 0) {
            return InputErrorCode.PASS;
        }
        for (int length : lengths) {
            if (input.length() == length) {
                return InputErrorCode.PASS;
            }
        }
        return InputErrorCode.INVALID_LENGTH;
    }
}
