package com.velnodex.qts.androidapp.landscape.helper.keyboardHelper;

import android.text.Editable;
import android.view.View;
import android.widget.TextView;

public abstract class BaseKeyboardHelper {

    private final int PADDING = 40; //pixel

    protected TextView showText;

    public abstract void onPause();

    public abstract void onInputChanged(Editable inputText); //provide the text to display and edit input before display;

    public void setShowText(TextView tv) { //the text view that shows the input in real time
        showText = tv;
    }

    /**
     * Does nothing if no view is set or the view is GONE.
     */
    protected void displayText(String text) {
        if (showText == null || showText.getVisibility() == View.GONE) return;
        //set maximum display text width based on view width
        float maxWidth = showText.getWidth() - PADDING;
        if (maxWidth > 0) {
            String displayText = text;
            // Drops leading characters until the text plus one space fits in the view width minus
            // 40 px, so the end of the input stays visible. Before layout the width is 0 and the
            // text is set untrimmed.
            do {
                float textWidth = showText.getPaint().measureText(displayText + " ");
                if (textWidth > maxWidth) {
                    displayText = displayText.substring(1, displayText.length());
                } else {
                    break;
                }
            } while (!displayText.isEmpty());
            text = displayText;
        }
        showText.setText(text);
    }

    protected void displayText(Editable editable) {
        if (editable == null) return;
        displayText(editable.toString());
    }
}
