package com.velnodex.qts.androidapp.common.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;

import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.ArrayList;
import java.util.List;

/**
 * Extension of MaterialEditText that enforces the masking of phone number as it is entered.
 *
 */

public class TelephoneEditText extends MaterialEditText {

    /**
     * Mask is 14 chars: '(' at 0, ')' at 4, a space at 5 and '-' at 9. Digit slots hold U+2002,
     * which cleanTelephoneNumber strips, so an unfilled mask cleans to "".
     */
    private static final String TELEPHONE_INPUT_MASK = "(\u2002\u2002\u2002) \u2002\u2002\u2002-\u2002\u2002\u2002\u2002";

    // phone number positions in masking, with the MSB and skipping characters inserted by masking
    private static final int[] TELEPHONE_INPUT_MASK_POSITIONS = { 1, 2, 3, 6, 7, 8, 10, 11, 12, 13 };

    // cursor positions, sequenced to match phone number length
    private static final int[] TELEPHONE_INPUT_CURSOR_POSITIONS = { 1, 2, 3, 4, 7, 8, 9, 11, 12, 13, 14 };

    // only 10-digit numbers may be entered
    private static final int TELEPHONE_NUMBER_LENGTH = 10;

    /**
     * Callers must use addOnFocusChangeListener. setOnFocusChangeListener would replace the
     * internal listener and lose the cursor adjustment.
     */
    private List<OnFocusChangeListener> onFocusChangeListeners = new ArrayList<>();

    public TelephoneEditText(Context context) {

        super(context);

        initialize();
    }

    public TelephoneEditText(Context context, AttributeSet attrs) {

        super(context, attrs);

        initialize();
    }

    public TelephoneEditText(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);

        initialize();
    }

    /**
     * The mask is set before the watcher is attached, so the initial text is not reformatted.
     */
    private void initialize() {

        // initialize the input mask
        setText(TELEPHONE_INPUT_MASK);

        // add a text changed listener to enforce numeric input and proper masking
        addTextChangedListener(new TelephoneTextWatcher());

        // enforce this as a numeric-only input
        setInputType(InputType.TYPE_CLASS_NUMBER);

        setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {

                // Posted so the cursor is placed after the current focus event has been handled.
                post(new Runnable() {
                    @Override
                    public void run() {

                        adjustCursorPosition();
                    }
                });

                // Outside listeners run after the cursor adjustment is queued, not after it has
                // run.
                for (OnFocusChangeListener l : onFocusChangeListeners)
                    l.onFocusChange(view, b);
            }
        });
    }

    public void addOnFocusChangeListener(OnFocusChangeListener l) {
        onFocusChangeListeners.add(l);
    }

    public boolean isEmptyTelephoneNumber() {

        return cleanTelephoneNumber(getText().toString()).isEmpty();
    }

    public boolean isValidTelephoneNumber() {

        return cleanTelephoneNumber(getText().toString()).length() == TELEPHONE_NUMBER_LENGTH;
    }

    private void adjustCursorPosition() {

        // make sure the cursor is position after the last digit
        String telephoneNumber = cleanTelephoneNumber(getText().toString());
        // Requires at most 10 cleaned characters; a longer string would index past the array.
        setSelection(TELEPHONE_INPUT_CURSOR_POSITIONS[telephoneNumber.length()]);
    }

    /**
     * Only '-', U+2002, whitespace and parentheses are removed. Any other character stays and
     * counts toward the length.
     */
    private String cleanTelephoneNumber(String telephoneNumber) {

        // remove everything that's not part of the telephone number
        return telephoneNumber.replaceAll("[-\\u2002\\s()]", "");
    }

    /**
     * Requires at most 10 characters; each one overwrites the slot at its index. For example
     * "55512" gives "(555) 12" followed by blank slots.
     */
    private String formatTelephoneNumber(String telephoneNumber) {

        StringBuilder sb = new StringBuilder(TELEPHONE_INPUT_MASK);
        for (int i = 0; i < telephoneNumber.length(); i++) {
            sb.setCharAt(TELEPHONE_INPUT_MASK_POSITIONS[i], telephoneNumber.charAt(i));
        }

        return sb.toString();
    }

    private class TelephoneTextWatcher implements TextWatcher {

        private String textBeforeChange;

        public void beforeTextChanged(CharSequence s, int start, int before, int count) {

            // Kept so an over-length edit can be undone in onTextChanged.
            textBeforeChange = getText().toString();
        }

        /**
         * Every edit, including deleting a mask character such as ')', is reduced to digits and
         * re-masked, so the mask always comes back.
         */
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // temporarily remove the text changed listener to prevent recursive callback
            removeTextChangedListener(this);

            String cleanedInputString = cleanTelephoneNumber(getText().toString());

            // if adding the new input makes the final string too long, revert to the last input, otherwise mask it
            if (cleanedInputString.length() > TELEPHONE_NUMBER_LENGTH) {

                // An 11th digit restores the previous text whole; the cursor then sits at its end
                // (14).
                setText(textBeforeChange);

                // make sure the cursor is position after the last digit
                setSelection(textBeforeChange.length());
            }

            else {

                String maskedInputString = formatTelephoneNumber(cleanedInputString);

                setText(maskedInputString);

                adjustCursorPosition();
            }

            // restore the text changed listener
            addTextChangedListener(this);
        }

        public void afterTextChanged(Editable s) {
        }
    }
}
