package com.velnodex.qts.androidapp.common.customcontrol;

import android.app.Activity;
import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.Editable;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.velnodex.qts.androidapp.common.helper.CustomKeyboardEventHandler;

/**
 * On-screen keyboard of the phone survey's number, phone, zip, postal-code and alphanumeric
 * questions. It drives the activity's {@link KeyboardView} with the given id, loaded with a
 * {@link Keyboard} from the given XML, and types into one EditText instead of the system keyboard.
 * <p>
 * Key codes: a character key's code is the character's Unicode value (48 for '0', 65 for 'A');
 * {@link Keyboard#KEYCODE_DELETE} deletes, {@link Keyboard#KEYCODE_DONE} closes the keyboard and
 * leaves the field, {@link Keyboard#KEYCODE_SHIFT} upper-cases the next letter. Other codes are
 * ignored. Several instances may share one KeyboardView; the one shown last receives the keys.
 */
public class CustomKeyboard implements KeyboardView.OnKeyboardActionListener {

    private static final String TAG = "CustomKeyboard";

    protected final Activity activity;
    protected final EditText editText;
    protected final KeyboardView keyboardView;
    protected final Keyboard keyboard;
    private final CustomKeyboardEventHandler eventHandler;
    private boolean shifted;
    private boolean allUpperCase;

    public CustomKeyboard(Activity activity, EditText editText, int keyboardViewId, int keyboardXmlId,
                          CustomKeyboardEventHandler eventHandler) {
        this.activity = activity;
        this.editText = editText;
        this.eventHandler = eventHandler;
        this.keyboardView = activity != null ? (KeyboardView) activity.findViewById(keyboardViewId) : null;
        this.keyboard = activity != null ? new Keyboard(activity, keyboardXmlId) : null;
        if (keyboardView == null) {
            Log.w(TAG, "No keyboard view " + keyboardViewId + " in the activity");
        }
    }

    /**
     * Makes the EditText take input only from this keyboard: the system keyboard no longer opens
     * when it gets focus.
     */
    public void registerEditText() {
        if (editText != null) {
            editText.setShowSoftInputOnFocus(false);
        }
    }

    /**
     * Types capital letters only, whatever the shift state.
     */
    public void setAllUpperCase() {
        allUpperCase = true;
        if (isShowing()) {
            bindKeyboard();
        }
    }

    /**
     * Shows the keyboard for this instance's EditText and hides the system keyboard of the given
     * view's window.
     */
    public void showCustomKeyboard(View view) {
        if (keyboardView == null) {
            return;
        }
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
        if (eventHandler != null) {
            eventHandler.keyboardWillAppear();
        }
        bindKeyboard();
        keyboardView.setEnabled(true);
        keyboardView.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the keyboard, unless another instance has taken it over since.
     */
    public void hideCustomKeyboard() {
        if (!isShowing()) {
            return;
        }
        if (eventHandler != null) {
            eventHandler.keyboardWillDisappear();
        }
        keyboardView.setVisibility(View.GONE);
        keyboardView.setEnabled(false);
    }

    /**
     * True while the keyboard view is visible with this instance's keys.
     */
    protected boolean isShowing() {
        return keyboardView != null && keyboardView.getVisibility() == View.VISIBLE
                && keyboardView.getKeyboard() == keyboard;
    }

    /**
     * Puts this instance's keys and listener on the shared keyboard view.
     */
    protected void bindKeyboard() {
        keyboard.setShifted(shifted || allUpperCase);
        keyboardView.setKeyboard(keyboard);
        keyboardView.setPreviewEnabled(false);
        keyboardView.setOnKeyboardActionListener(this);
        keyboardView.invalidateAllKeys();
    }

    /**
     * Whether a character key may be typed now. All may here; subclasses narrow it.
     */
    protected boolean isCharacterAllowed(char c) {
        return true;
    }

    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        if (editText == null) {
            return;
        }
        switch (primaryCode) {
            case Keyboard.KEYCODE_DELETE:
                deleteBeforeCursor();
                break;
            case Keyboard.KEYCODE_DONE:
                hideCustomKeyboard();
                editText.clearFocus();
                break;
            case Keyboard.KEYCODE_SHIFT:
                shifted = !shifted;
                bindKeyboard();
                break;
            default:
                if (primaryCode > 0) {
                    typeCharacter((char) primaryCode);
                }
                break;
        }
    }

    private void typeCharacter(char c) {
        if (shifted || allUpperCase) {
            c = Character.toUpperCase(c);
        }
        if (!isCharacterAllowed(c)) {
            return;
        }
        replaceSelection(String.valueOf(c));
        if (shifted && Character.isLetter(c)) {
            // shift holds for one letter
            shifted = false;
            bindKeyboard();
        }
    }

    private void replaceSelection(CharSequence text) {
        Editable editable = editText.getText();
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();
        if (start < 0 || end < 0) {
            start = editable.length();
            end = start;
        }
        editable.replace(Math.min(start, end), Math.max(start, end), text);
    }

    private void deleteBeforeCursor() {
        Editable editable = editText.getText();
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();
        if (start < 0 || end < 0) {
            start = editable.length();
            end = start;
        }
        if (start != end) {
            editable.delete(Math.min(start, end), Math.max(start, end));
        } else if (start > 0) {
            editable.delete(start - 1, start);
        }
    }

    @Override
    public void onText(CharSequence text) {
        if (editText != null && text != null) {
            replaceSelection(text);
        }
    }

    @Override
    public void onPress(int primaryCode) {
    }

    @Override
    public void onRelease(int primaryCode) {
    }

    @Override
    public void swipeLeft() {
    }

    @Override
    public void swipeRight() {
    }

    @Override
    public void swipeDown() {
    }

    @Override
    public void swipeUp() {
    }
}
