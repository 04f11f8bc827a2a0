package com.velnodex.qts.androidapp.utils;

import com.velnodex.qts.androidapp.data.dao.SurveyElement;
import com.velnodex.qts.androidapp.landscape.helper.validator.BaseValidator;
import com.velnodex.qts.androidapp.landscape.helper.validator.EmailValidator;
import com.velnodex.qts.androidapp.landscape.helper.validator.LengthValidator;
import com.velnodex.qts.androidapp.landscape.helper.validator.PhoneValidator;
import com.velnodex.qts.androidapp.landscape.helper.validator.RangeValidator;
import com.velnodex.qts.androidapp.landscape.helper.validator.WebURLValidator;

public class ValidationUtil {

    /**
     * Returns null for a null element, so callers must handle that. Every validator gets the
     * element's mandatory flag. Subtypes not listed fall back to a plain BaseValidator.
     */
    public static BaseValidator getValidation(SurveyElement element) {

        if (element == null) {
            return null;
        }

        switch (element.getSubType()) {
            case 17:
            case 38:
                return new EmailValidator(element.getMandatory());

            case 13:
                return new WebURLValidator(element.getMandatory());

            case 31:
                BaseValidator val;
                val = new LengthValidator(element.getMandatory());
                ((LengthValidator) val).setLength(new int[]{7});
                return val;

            case 4:
            case 29:
            case 30:
                return new RangeValidator(element.getMandatory());

            case 22:
                LengthValidator plval = new LengthValidator(element.getMandatory());
                plval.setLength(new int[]{5, 10});
                return plval;

            case 16:
                return new PhoneValidator(element.getMandatory());

            default:
                return new BaseValidator(element.getMandatory());
        }
    }
}
