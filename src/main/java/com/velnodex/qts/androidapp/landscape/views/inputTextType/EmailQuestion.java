/*
 * Email question: a system text field with the email input type and no suggestions, unmasked, with
 * a clear button, plus a row of email-domain shortcuts. configKeyboard creates the shortcut row
 * when it is absent and asks it to hide temporarily. Afterwards the row is asked to show when the
 * text is non-empty and to hide when it is empty, and its suggestions are refreshed on each typed
 * change.
 */
package com.velnodex.qts.androidapp.landscape.views.inputTextType;

import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;

import com.velnodex.qts.androidapp.R;

public class EmailQuestion extends BaseTextQuestion {

    public EmailQuestion(Context context) {
        super(context);
    }

    @Override
    protected void configInput() {
        inputText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        inputText.setMaskInput(false);
        inputText.setClearBtn(true);
    }

    @Override
    protected void configKeyboard() {
        super.configKeyboard();

        setupAutoComplete(getResources().getStringArray(R.array.email_domain_shortcuts_all));
        // After setupAutoComplete, autoComplete is non-null, either built just now or kept from an
        // earlier call.
        autoComplete.requestHideTemporary();
    }

    @Override
    public void updateInputText(String text, String extensionText) {
        super.updateInputText(text, extensionText);

        if(autoComplete != null ) {
            if(TextUtils.isEmpty(text)) {
                autoComplete.requestHideAutoComplete();
            } else {
                autoComplete.requestShowAutoComplete();
            }
        }
    }

    @Override
    protected void onTextChanged(String text) {
        if(autoComplete != null ) {

            if(TextUtils.isEmpty(text))
                autoComplete.requestHideAutoComplete();
            else {
                autoComplete.requestShowAutoComplete();
                autoComplete.updateSuggestion(text, element.getSubType());
            }
        }
    }
}
