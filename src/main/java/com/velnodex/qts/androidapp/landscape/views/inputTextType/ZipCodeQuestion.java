/*
 * Configures a zip code question with masked input formatted by a ZipCodeFormatter, no clear
 * button and the custom ZIP keyboard. Text changes trigger nothing, unlike the postal code
 * question, which switches keyboard masks on every edit.
 */
package com.velnodex.qts.androidapp.landscape.views.inputTextType;

import android.content.Context;

import com.velnodex.qts.androidapp.landscape.helper.inputFormater.ZipCodeFormatter;
import com.velnodex.qts.androidapp.landscape.views.custom.BaseCustomKeyboard;

public class ZipCodeQuestion extends BaseTextQuestion {

    public ZipCodeQuestion(Context context) {
        super(context);
    }

    @Override
    protected void configInput() {
        inputText.setClearBtn(false);
        inputText.setMaskInput(true);
        inputText.setFormatter(new ZipCodeFormatter());
    }

    @Override
    protected void configKeyboard() {
        inputText.setupCustomKeyboard(BaseCustomKeyboard.KeyboardType.ZIP);
    }

    @Override
    protected void onTextChanged(String text) {
    }
}
