package com.velnodex.qts.androidapp.landscape.helper.validator;

/**
 * An answer must be a number within the element's limits. A limit of 0 or less is no limit, as
 * in the number questions' min/max hint.
 */
public class RangeValidator extends BaseValidator {

    private int min = 0;
    private long max = 0;

    public RangeValidator(boolean mandatory) {
        super(mandatory);
    }

    /**
     * Sets the lowest and highest allowed values; 0 or less turns a limit off.
     */
    public void setMinMax(int min, long max) {
        this.min = min;
        this.max = max;
    }

    @Override
    protected InputErrorCode validateInput(String input) {
        double value;
        try {
            value = Double.parseDouble(input.trim());
        } catch (NumberFormatException e) {
            return InputErrorCode.INVALID_FORMAT;
        }
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return InputErrorCode.INVALID_FORMAT;
        }
        if ((min > 0 && value < min) || (max > 0 && value > max)) {
            return InputErrorCode.OUT_OF_RANGE;
        }
        return InputErrorCode.PASS;
    }
}
