package com.velnodex.qts.androidapp.landscape.helper.validator;

import com.velnodex.qts.androidapp.utils.WebsiteUtil;

/**
 * An answer must be a web address (see {@link WebsiteUtil#isValidWebsite}).
 */
public class WebURLValidator extends BaseValidator {

    public WebURLValidator(boolean mandatory) {
        super(mandatory);
    }

    @Override
    protected InputErrorCode validateInput(String input) {
        return WebsiteUtil.isValidWebsite(input, true) ? InputErrorCode.PASS : InputErrorCode.INVALID_FORMAT;
    }
}
