/*
 * Configures a free-text question as a single-line field or a multiline area, chosen by the
 * element's subtype. configInput sets up the clear button and formatter, or multiline mode, plus
 * the maximum length. configKeyboard adds capitalised-word input and auto-complete only for the
 * single-line field. onTextChanged passes each edit to the suggestion source when one exists.
 */
package com.velnodex.qts.androidapp.landscape.views.inputTextType;

import android.content.Context;
import android.text.InputType;

import com.velnodex.qts.androidapp.common.constants.ElementConstants;
import com.velnodex.qts.androidapp.landscape.helper.inputFormater.BaseFormatter;
import com.velnodex.qts.androidapp.landscape.views.custom.BaseCustomKeyboard;

public class TextQuestion extends BaseTextQuestion {

    public TextQuestion(Context context) {
        super(context);
    }

    @Override
    protected void onTextChanged(String text) {
        // Only the text-field subtype sets up auto-complete here, so this can be null. The text is
        // passed on together with the subtype.
        if (autoComplete != null)
            autoComplete.updateSuggestion(text, element.getSubType());
    }

    @Override
    protected void configInput() {
        inputText.setMaskInput(false);
        inputText.setupCustomKeyboard(BaseCustomKeyboard.KeyboardType.NONE);

        // Subtypes other than these two get only the settings outside this switch.
        switch (element.getSubType()) {
            case ElementConstants.ELEMENTSUBTYPE_TEXTFIELD:
                inputText.setClearBtn(true);
                inputText.setFormatter(new BaseFormatter());
                break;
            case ElementConstants.ELEMENTSUBTYPE_TEXTAREA:
                shouldUpdateAutoComplete = true;
                inputText.setClearBtn(false);
                inputText.setMultiline();
                break;
        }
        // The maximum length is applied after the switch, whatever the subtype.
        inputText.requestSetMaxLength(getMax());
    }

    @Override
    protected void configKeyboard() {
        if (element.getSubType() == ElementConstants.ELEMENTSUBTYPE_TEXTFIELD) {
            inputText.addInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            inputText.setCapWords(true);
            setupAutoComplete(null);
        }
    }
}
