/*
 * Picks the validator for a survey element from its subtype and passes each one the element's
 * mandatory flag. A null element yields null, and any subtype not listed gets a plain
 * BaseValidator. The two length-based subtypes are given their allowed lengths here; every other
 * validator is returned as constructed.
 */
package com.velnodex.qts.androidapp.utils;

import com.velnodex.qts.androidapp.common.constants.ElementConstants;
import com.velnodex.qts.androidapp.data.dao.SurveyElement;
import com.velnodex.qts.androidapp.landscape.helper.validator.BaseValidator;
import com.velnodex.qts.androidapp.landscape.helper.validator.EmailValidator;
import com.velnodex.qts.androidapp.landscape.helper.validator.LengthValidator;
import com.velnodex.qts.androidapp.landscape.helper.validator.PhoneValidator;
import com.velnodex.qts.androidapp.landscape.helper.validator.RangeValidator;
import com.velnodex.qts.androidapp.landscape.helper.validator.WebURLValidator;

public class ValidationUtil {

    public static BaseValidator getValidation(SurveyElement element) {

        if (element == null) {
            return null;
        }

        switch (element.getSubType()) {
            case ElementConstants.ELEMENTSUBTYPE_EMAIL:
            case ElementConstants.ELEMENTSUBTYPE_AUTOEMAIL:
                return new EmailValidator(element.getMandatory());

            case ElementConstants.ELEMENTSUBTYPE_WEBSITE:
                return new WebURLValidator(element.getMandatory());

            case ElementConstants.ELEMENTSUBTYPE_POSTALCODE:
                BaseValidator val;
                val = new LengthValidator(element.getMandatory());
                ((LengthValidator) val).setLength(new int[]{7});
                return val;

            // Integer, float and currency share one RangeValidator; no bounds are set here.
            case ElementConstants.ELEMENTSUBTYPE_INTEGER:
            case ElementConstants.ELEMENTSUBTYPE_FLOAT:
            case ElementConstants.ELEMENTSUBTYPE_CURRENCY:
                return new RangeValidator(element.getMandatory());

            case ElementConstants.ELEMENTSUBTYPE_ZIPCODE:
                LengthValidator plval = new LengthValidator(element.getMandatory());
                // Passes the two lengths 5 and 10.
                plval.setLength(new int[]{5, 10});
                return plval;

            case ElementConstants.ELEMENTSUBTYPE_TELEPHONE:
                return new PhoneValidator(element.getMandatory());

            default:
                return new BaseValidator(element.getMandatory());
        }
    }
}
