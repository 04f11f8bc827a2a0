/*
 * Keeps the caret pinned after the last character: any selection change that does not sit at the
 * text's length is replaced by a collapsed selection there, and only that end-of-text selection,
 * or a change while the text is null, reaches the superclass.
 */
package com.velnodex.qts.androidapp.common.view;

import android.content.Context;
import android.util.AttributeSet;

import com.rengwuxian.materialedittext.MaterialEditText;

public class NoCursorMoveEditText extends MaterialEditText
{
    public NoCursorMoveEditText(Context context) {
        super(context);
    }

    public NoCursorMoveEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoCursorMoveEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        CharSequence text = getText();
        if (text != null) {
            if (selStart != text.length() || selEnd != text.length()) {
                // setSelection re-enters this method with both ends at the length, so that second
                // pass falls through to super.
                setSelection(text.length(), text.length());
                return;
            }
        }

        super.onSelectionChanged(selStart, selEnd);
    }
}
