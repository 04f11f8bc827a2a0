/*
 * Phone question that can show a second, masked field for an extension of up to 5 digits next to
 * the formatted main number. Both fields share one PHONE custom keyboard, built on the first
 * configKeyboard after each pause. Focus events and switchInput2MainNumber or
 * switchInput2ExtNumber move that keyboard between the fields, and each switch subscribes its
 * field's text changes once: main text goes to the controller's onTextInput and extension text to
 * PhoneController.onExtInput. The extension field is enabled only while the main field holds at
 * least 10 characters, and it is wiped when the main field empties. Without an extension, the
 * class behaves like the base text question with a PhoneNumberFormatter.
 */
package com.velnodex.qts.androidapp.landscape.views.inputTextType;

import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.EditText;
import android.widget.TextView;

import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.landscape.controller.PhoneController;
import com.velnodex.qts.androidapp.landscape.controller.baseInput.BaseTextController;
import com.velnodex.qts.androidapp.landscape.helper.inputFormater.BaseFormatter;
import com.velnodex.qts.androidapp.landscape.helper.inputFormater.PhoneNumberFormatter;
import com.velnodex.qts.androidapp.landscape.views.custom.BaseCustomKeyboard;
import com.velnodex.qts.androidapp.landscape.views.custom.InputText;
import com.velnodex.qts.androidapp.landscape.views.helper.SurveyUtility;

import io.reactivex.disposables.Disposable;

public class PhoneNumberQuestion extends BaseTextQuestion {

    private static final String TAG = "PhoneNumberQuestion";

    /**
     * This is the main-field length at which the extension field becomes enabled, checked in
     * afterTextChanged.
     */
    private static final int MAX_PHONE_DIGIT = 10;
    private static final int MAX_EXT_DIGIT = 5;
    private static final int EMPTY_PHONE_DIGIT = 0;

    private InputText extInput;
    private BaseCustomKeyboard phoneKeyboard;

    /**
     * It is true when the element allows an extension; after updateInputText it is true only while
     * extension text is set. configKeyboard uses it to decide which field the keyboard starts on.
     */
    private boolean hasExtension = false;

    /**
     * Each subscription is kept so that a switch subscribes only when none is live. The base
     * onPause disposes the bag holding them, which marks them disposed and lets the next switch
     * subscribe again.
     */
    private Disposable numberTextChange;
    private Disposable extTextChange;
    private Disposable keyCodeMonitor;

    public PhoneNumberQuestion(Context context) {
        super(context);
    }

    @Override
    public void updateInputText(String text, String extensionText) {
        super.updateInputText(text, extensionText);
        if(extInput != null){
            extInput.updateInput(extensionText);
            hasExtension = !TextUtils.isEmpty(extensionText);
        }
    }

    @Override
    protected void configInput() {
        inputText.setMaskInput(true);
        inputText.setFormatter(new PhoneNumberFormatter());
    }

    @Override
    protected void refresh() {
        hasExtension = SurveyUtility.checkForExtension(element);
        if(hasExtension) {
            // The bag is created here because this branch skips super.refresh, which would
            // otherwise create it.
            initDisposable();
            renderViewWithExtension();
        } else {
            super.refresh();
        }
        viewDidRender = true;
    }

    private void renderViewWithExtension() {
        addSurveyView(R.layout.landscape_phone_with_extension_question);

        inputText = (InputText) bottomView.findViewById(R.id.landscape_cust_input_text);
        extInput = (InputText) bottomView.findViewById(R.id.landscape_cust_input_text_ext);
        extInput.setInputFieldFocusDelayTime(Long.MAX_VALUE);

        TextView extLabel = (TextView) bottomView.findViewById(R.id.landscape_ext_text_label);
        extLabel.setTextColor(SurveyUtility.parseColor(currentSurvey.getTextColour()));

        configInput();
        extInput.requestSetMaxLength(MAX_EXT_DIGIT);
        extInput.setMaskInput(true);

        addTextChangeListener();
    }

    private void addTextChangeListener() {
        EditText mainText = inputText.getEditable();
        final EditText extText = extInput.getEditable();
        // The extension starts disabled until the main number is long enough.
        extText.setEnabled(false);
        mainText.setEnabled(true);
        if (mainText != null) {
            mainText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    int curLength = editable.length();
                    // The length counts every character in the field. For example, at 9 characters
                    // the extension stays disabled and at 10 or more it is enabled. Clearing the
                    // main field also empties and disables the extension, so an extension is never
                    // left filled next to an empty number.
                    if (editable.length() == EMPTY_PHONE_DIGIT) {
                        extInput.clearFocus();
                        extInput.clearKeyboardInput();
                        extInput.updateInput("");
                        extText.setEnabled(false);
                    } else if (curLength >= MAX_PHONE_DIGIT) {
                        extText.setEnabled(true);
                    } else {
                        extText.setEnabled(false);
                    }
                }
            });

        }
    }

    @Override
    protected void configKeyboard() {
        // The keyboard is built once on the main field and cached, so both fields use the same
        // instance. onPause drops it, so the next activation builds a new one.
        if(phoneKeyboard == null){
            inputText.setupCustomKeyboard(BaseCustomKeyboard.KeyboardType.PHONE);
            phoneKeyboard = inputText.getKeyboard();
        } else {
            inputText.setCustomKeyboard(phoneKeyboard);
        }

        if(extInput != null) {
            extInput.setCustomKeyboard(phoneKeyboard);
            // Focus on either field routes the shared keyboard to that field; these focus
            // subscriptions are added on every configKeyboard call.
            disposableBag.add(extInput.getOnHasFocus().subscribe(ignore -> switchInput2ExtNumber()));
            extInput.setFormatter(new BaseFormatter());
        }

        disposableBag.add(inputText.getOnHasFocus().subscribe(ignore -> switchInput2MainNumber()));
        // When an extension is set, the keyboard starts on the extension field; otherwise it
        // starts on the main number.
        if(hasExtension)
            switchInput2ExtNumber();
        else
            switchInput2MainNumber();
    }

    @Override
    public void onPause() {
        super.onPause();

        phoneKeyboard = null;
        if(extInput != null){
            extInput.onPause();
        }
    }

    private void switchInput2MainNumber(){
        // Both switches do nothing without the extension layout or before the shared keyboard
        // exists.
        if(extInput == null || phoneKeyboard == null)
            return;

        extInput.clearKeyboardInput();
        inputText.setCustomKeyboard(phoneKeyboard);

        // stop checking extension input, if there is any.
        if(keyCodeMonitor != null && !keyCodeMonitor.isDisposed()){
            keyCodeMonitor.dispose();
        }

        // start check main number input
        if(numberTextChange == null || numberTextChange.isDisposed()) {
            // This subscription forwards to the controller and to onTextChanged but does not call
            // notifyUserInteraction.
            numberTextChange =
                    inputText.getTextChangeNotifier()
                            .subscribe(value -> {
                                // send value to controller for handling
                                if(controller != null) {
                                    ((BaseTextController) controller).onTextInput(value);
                                }
                                onTextChanged(value);
                            });

            disposableBag.add(numberTextChange);
        }

    }

    public void switchInput2ExtNumber() {
        if(extInput == null || phoneKeyboard == null)
            return;

        inputText.clearKeyboardInput();
        extInput.setCustomKeyboard(phoneKeyboard);

        if(extTextChange == null || extTextChange.isDisposed()) {
            extTextChange =
                    extInput.getTextChangeNotifier()
                            .subscribe(value -> {
                                notifyUserInteraction();
                                Log.e("+++++", value);
                                // The cast relies on initController returning a PhoneController.
                                if(controller != null)
                                    ((PhoneController) controller).onExtInput(value);
                            });
            disposableBag.add(extTextChange);
        }

        if(keyCodeMonitor == null || keyCodeMonitor.isDisposed()) {
            // add back space key monitor
            keyCodeMonitor = extInput.getOnKeyCode()
                    .subscribe(input -> {
                        // Backspace on an empty extension hands control back: the monitor disposes
                        // itself, the keyboard returns to the main field, and the same delete is
                        // sent there. For example, one more backspace after erasing the last
                        // extension digit removes the last digit of the main number.
                        if (input.intValue() == Keyboard.KEYCODE_DELETE && extInput.isEmpty()) {
                            if (keyCodeMonitor != null && !keyCodeMonitor.isDisposed())
                                keyCodeMonitor.dispose();

                            switchInput2MainNumber();
                            inputText.sendKey(Keyboard.KEYCODE_DELETE);
                        }
                    });

            disposableBag.add(keyCodeMonitor);
        }
    }

    @Override
    protected void onTextChanged(String text) {
        // DO NOTHING
    }

    @Override
    protected BaseTextController initController() {
        return new PhoneController();
    }
}
