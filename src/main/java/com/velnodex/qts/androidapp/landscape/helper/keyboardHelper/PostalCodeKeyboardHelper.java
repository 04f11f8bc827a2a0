/*
 * Lays touch-absorbing mask views over the keys that may not be typed next during postal code
 * entry. setKeyboardContainer must run before onPause or onInputChanged, because both use the
 * masks it finds. After each change the text is spaced and shown. The masks are then set from the
 * count of non-space characters, or all shown once max is reached.
 */
package com.velnodex.qts.androidapp.landscape.helper.keyboardHelper;

import android.text.Editable;
import android.view.MotionEvent;
import android.view.View;

import com.velnodex.qts.androidapp.R;

public class PostalCodeKeyboardHelper extends BaseKeyboardHelper {

    private int max = 0;
    /**
     * Holds the length after the previous change, which tells typing up to the third character
     * apart from deleting back to it.
     */
    private int lastLen = 0;
    private View keyboardContainer;
    private View numberMask;
    private View letterMask1;
    private View letterMask2;

    public void setKeyboardContainer(View kc) {
        keyboardContainer = kc;
        numberMask = keyboardContainer.findViewById(R.id.landscape_keyboard_number_mask);
        numberMask.setVisibility(View.VISIBLE);
        // Returning true consumes every touch, so the keys under a visible mask receive none.
        numberMask.setOnTouchListener((View v, MotionEvent event) -> true);

        letterMask1 = keyboardContainer.findViewById(R.id.landscape_keyboard_letter_mask_1);
        letterMask1.setVisibility(View.GONE);
        letterMask1.setOnTouchListener((View v, MotionEvent event) -> true);

        letterMask2 = keyboardContainer.findViewById(R.id.landscape_keyboard_letter_mask_2);
        letterMask2.setVisibility(View.GONE);
        letterMask2.setOnTouchListener((View v, MotionEvent event) -> true);
    }

    @Override
    public void onPause() {
        numberMask.setVisibility(View.GONE);
        letterMask1.setVisibility(View.GONE);
        letterMask2.setVisibility(View.GONE);
    }

    public void setMax(int max) {
        this.max = max;
    }

    @Override
    public void onInputChanged(Editable editable) {
        if (editable == null) return;
        if (editable.length() == 3) {
            // Typing "A1B" after "A1" adds the space, while deleting "A1B " down to "A1B" also
            // drops the B, leaving "A1".
            if( lastLen == 2) editable.append(" ");
            if( lastLen == 4) editable.delete(2, 3);
        }
        if (showText != null) showText.setText(editable);
        String text = editable.toString();
        lastLen = editable.length();
        if (max != 0 && max == text.length()) {
            numberMask.setVisibility(View.VISIBLE);
            letterMask1.setVisibility(View.VISIBLE);
            letterMask2.setVisibility(View.VISIBLE);
            return;
        }
        setMask(text);
    }

    private void setMask(String text) {
        int len = text.replace(" ", "").length();
        // An even count, such as 0 or 2, covers the number keys so that a letter comes next; an
        // odd count covers the letter keys instead.
        if (len % 2 == 0) {
            setNumberMask();
        } else {
            setLetterMask();
        }
    }


    private void setNumberMask() {
        numberMask.setVisibility(View.VISIBLE);
        letterMask1.setVisibility(View.GONE);
        letterMask2.setVisibility(View.GONE);
    }

    private void setLetterMask() {
        numberMask.setVisibility(View.GONE);
        letterMask1.setVisibility(View.VISIBLE);
        letterMask2.setVisibility(View.VISIBLE);
    }
}
