/*
 * Alphanumeric text question: it masks the input, caps its length with a BaseFormatter limited by
 * getMax (the first answer's maxChars, or 0), and shows the alphanumeric custom keyboard. Typed
 * text already reaches the controller through the base class, so onTextChanged has nothing extra
 * to do.
 */
package com.velnodex.qts.androidapp.landscape.views.inputTextType;

import android.content.Context;

import com.velnodex.qts.androidapp.landscape.helper.inputFormater.BaseFormatter;
import com.velnodex.qts.androidapp.landscape.views.custom.BaseCustomKeyboard;

public class AlphanumericQuestion extends BaseTextQuestion {

    public AlphanumericQuestion(Context context) {
        super(context);
    }

    @Override
    protected void configInput() {
        inputText.setMaskInput(true);
        BaseFormatter formatter = new BaseFormatter();
        formatter.setMaxLen(getMax());
        inputText.setFormatter(formatter);
    }

    @Override
    protected void configKeyboard() {
        inputText.setupCustomKeyboard(BaseCustomKeyboard.KeyboardType.ALPHANUMERIC);
    }

    @Override
    protected void onTextChanged(String text) {
        // DO NOTHING
    }

}
