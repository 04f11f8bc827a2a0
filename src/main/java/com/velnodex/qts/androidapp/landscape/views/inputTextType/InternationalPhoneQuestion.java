/*
 * International phone question: masked input formatted by InternationalPhoneFormatter, whose max
 * length is getMax (the first answer's maxChars, or 0), typed on the PHONEPLUS custom keyboard.
 * Text changes reach the controller only through the base class.
 */
package com.velnodex.qts.androidapp.landscape.views.inputTextType;

import android.content.Context;

import com.velnodex.qts.androidapp.landscape.helper.inputFormater.InternationalPhoneFormatter;
import com.velnodex.qts.androidapp.landscape.views.custom.BaseCustomKeyboard;

public class InternationalPhoneQuestion extends BaseTextQuestion {

    public InternationalPhoneQuestion(Context context) {
        super(context);
    }

    @Override
    protected void configInput() {
        inputText.setMaskInput(true);
        InternationalPhoneFormatter formatter = new InternationalPhoneFormatter();
        inputText.setFormatter(formatter);
        formatter.setMaxLen(getMax());
    }

    @Override
    protected void configKeyboard() {
        inputText.setupCustomKeyboard(BaseCustomKeyboard.KeyboardType.PHONEPLUS);
    }

    @Override
    protected void onTextChanged(String text) {
        // DO NOTHING
    }
}
