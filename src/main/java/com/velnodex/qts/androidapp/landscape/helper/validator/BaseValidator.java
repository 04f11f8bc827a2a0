package com.velnodex.qts.androidapp.landscape.helper.validator;

/**
 * Checks a typed answer. An empty (or blank) answer fails only when the element is mandatory;
 * any other answer is handed to {@link #validateInput(String)}, which subclasses narrow.
 */
public class BaseValidator {

    /**
     * Result of a check. PASS is the only success; REQUIRE means a mandatory answer is empty.
     */
    public enum InputErrorCode {
        PASS, REQUIRE, INVALID_FORMAT, INVALID_LENGTH, OUT_OF_RANGE
    }

    protected final boolean mandatory;

    public BaseValidator(boolean mandatory) {
        this.mandatory = mandatory;
    }

    /**
     * Validates the given answer text.
     */
    public InputErrorCode validate(String input) {
        if (input == null || input.trim().isEmpty()) {
            return mandatory ? InputErrorCode.REQUIRE : InputErrorCode.PASS;
        }
        return validateInput(input);
    }

    /**
     * Checks a non-blank answer. Any text passes here.
     */
    protected InputErrorCode validateInput(String input) {
        return InputErrorCode.PASS;
    }
}
