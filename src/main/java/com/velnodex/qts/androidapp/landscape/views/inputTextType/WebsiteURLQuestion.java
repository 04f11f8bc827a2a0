/*
 * Configures a URL question on the system keyboard with a clear button, no masking, a URI input
 * type and suggestions turned off. configKeyboard keeps the base setup and then attaches
 * auto-complete, while text changes are ignored.
 */
package com.velnodex.qts.androidapp.landscape.views.inputTextType;

import android.content.Context;
import android.text.InputType;

public class WebsiteURLQuestion extends BaseTextQuestion {

    public WebsiteURLQuestion(Context context) {
        super(context);
    }

    @Override
    protected void configInput() {
        shouldUpdateAutoComplete = false;
        inputText.setMaskInput(false);
        inputText.setClearBtn(true);
        inputText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS |
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
    }

    @Override
    protected void onTextChanged(String text) {
        // Suggestions are not updated for the URL field
    }

    @Override
    protected void configKeyboard() {
        super.configKeyboard();
        setupAutoComplete(null);
    }
}
