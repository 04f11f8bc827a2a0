package com.velnodex.qts.androidapp.common.customcontrol;

import android.app.Activity;
import android.inputmethodservice.Keyboard;
import android.widget.EditText;

import com.velnodex.qts.androidapp.common.helper.CustomKeyboardEventHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * Alphanumeric keyboard for postal codes ("A1A 1A1"): depending on the state set by the postal
 * code question only letters, only digits or neither can be typed. Keys that can't be typed show
 * no label; delete and done always work.
 */
public class PostalCodeKeyboard extends CustomKeyboard {

    /** A letter comes next. */
    public static final int STATE_LETTERS = 1;
    /** A digit comes next. */
    public static final int STATE_DIGITS = 2;
    /** The code is complete: no more characters. */
    public static final int STATE_COMPLETE = 3;

    private int state = STATE_LETTERS;
    private final Map<Keyboard.Key, CharSequence> labels = new HashMap<>();

    public PostalCodeKeyboard(Activity activity, EditText editText, int keyboardViewId, int keyboardXmlId,
                              CustomKeyboardEventHandler eventHandler) {
        super(activity, editText, keyboardViewId, keyboardXmlId, eventHandler);
    }

    /**
     * Sets which characters can be typed: {@link #STATE_LETTERS}, {@link #STATE_DIGITS} or
     * {@link #STATE_COMPLETE}.
     */
    public void updateKeyboardState(int state) {
        this.state = state;
        if (keyboard == null) {
            return;
        }
        for (Keyboard.Key key : keyboard.getKeys()) {
            if (key.codes == null || key.codes.length == 0 || key.codes[0] <= 0) {
                continue;
            }
            if (!labels.containsKey(key)) {
                labels.put(key, key.label);
            }
            // null, not "": KeyboardView reads the first character of a shifted key's label
            key.label = isCharacterAllowed((char) key.codes[0]) ? labels.get(key) : null;
        }
        if (isShowing()) {
            keyboardView.invalidateAllKeys();
        }
    }

    @Override
    protected boolean isCharacterAllowed(char c) {
        switch (state) {
            case STATE_LETTERS:
                return Character.isLetter(c);
            case STATE_DIGITS:
                return Character.isDigit(c);
            default:
                return false;
        }
    }
}
