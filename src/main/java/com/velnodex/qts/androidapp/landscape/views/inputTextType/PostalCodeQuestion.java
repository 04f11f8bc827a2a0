/*
 * Drives a postal code question whose custom keyboard has two mask views, a number mask and a
 * letter mask, taken from the activity's layout. Each edit goes through onTextChanged, which turns
 * the counted text length into a MaskState. toggleMask then applies that state, and waits for
 * layout first if the keyboard parent has no height yet. lastText keeps the latest text so the
 * mask can be reapplied when the view becomes active or the keyboard is set up. onPause hides both
 * masks.
 */
package com.velnodex.qts.androidapp.landscape.views.inputTextType;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.landscape.helper.inputFormater.PostalCodeFormatter;
import com.velnodex.qts.androidapp.landscape.views.custom.BaseCustomKeyboard;

public class PostalCodeQuestion extends BaseTextQuestion {

    /**
     * NUMBER makes the number mask visible and hides the letter mask, LETTER does the reverse, and
     * BOTH makes both visible.
     */
    private enum MaskState {
        NUMBER,
        LETTER,
        NONE,
        BOTH
    }

    /**
     * These are looked up once and then cached. If the layout lacks those ids they stay null and
     * every mask method returns early.
     */
    private View numberMask, letterMask;

    /**
     * This is replayed into onTextChanged so the mask matches the current text after reactivation
     * or keyboard setup.
     */
    private String lastText = "";

    private boolean isActive = false;

    public PostalCodeQuestion(Context context) {
        super(context);
    }

    @Override
    protected void configInput() {
        inputText.setClearBtn(false);
        inputText.setMaskInput(true);
        inputText.setFormatter(new PostalCodeFormatter());
    }

    @Override
    protected void configKeyboard() {
        inputText.setupCustomKeyboard(BaseCustomKeyboard.KeyboardType.POSTALCODE);
        // Display keyboard on start
        inputText.showKeyboard();
        // This reapplies the mask for the text held so far, now that the keyboard exists.
        onTextChanged(lastText);
    }

    @Override
    public void onViewActive() {
        super.onViewActive();
        // The cast requires the context to be an Activity, and the lookup runs only while the
        // field is still null.
        if (numberMask == null)
            numberMask =
                ((Activity) getContext()).findViewById(R.id.landscape_keyboard_number_mask);
        if (letterMask == null)
            letterMask =
                ((Activity) getContext()).findViewById(R.id.landscape_keyboard_letter_mask);
        onTextChanged(lastText);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hiding both masks on pause leaves the shared keyboard unmasked for whatever is shown
        // next.
        if (numberMask != null) numberMask.setVisibility(View.GONE);
        if (letterMask != null) letterMask.setVisibility(View.GONE);
    }

    @Override
    protected void onTextChanged(String text) {
        lastText = text;

        // Beyond three characters, one character less is counted
        int length = 0;
        if (!TextUtils.isEmpty(text)) {
            length = text.length() > 3 ? text.length() - 1 : text.length();
        }

        MaskState s;
        // A counted length of 6 shows both masks. Otherwise even counts, including 0, give NUMBER
        // and odd counts give LETTER: 3 gives LETTER and 4 gives NUMBER.
        if (length == 6) s = MaskState.BOTH;
        else if (length % 2 == 0) s = MaskState.NUMBER;
        else s = MaskState.LETTER;
        toggleMask(s);

    }

    private void toggleMask(final MaskState state) {
        // Nothing is applied until the number mask has a parent, and that parent's height decides
        // whether to wait.
        if (numberMask == null || numberMask.getParent() == null) return;
        final View parent = (View) numberMask.getParent();
        // The listener runs on each layout pass and removes itself only once the height is
        // nonzero. It then applies the state captured in the final parameter.
        if (parent.getHeight() == 0) {
            // Height was 0, so add Listener until the parent's height was set
            parent.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (parent.getHeight() == 0) return;
                        parent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        switch (state) {
                            case BOTH:
                                hideBoth();
                                break;
                            case LETTER:
                                showNumberKey();
                                break;
                            case NUMBER:
                                showLetterKey();
                                break;
                        }
                    }
                });
        } else {
            // No need to wait for height, parent was laid out already
            switch (state) {
                case BOTH:
                    hideBoth();
                    break;
                case LETTER:
                    showNumberKey();
                    break;
                case NUMBER:
                    showLetterKey();
                    break;
            }
        }
    }

    /**
     * This makes both masks visible and is used for the BOTH state.
     */
    private void hideBoth() {
        Log.e("POSTALCODE", "Number key");
        if (numberMask == null || letterMask == null) return;
        numberMask.setVisibility(View.VISIBLE);
        letterMask.setVisibility(View.VISIBLE);
    }

    /**
     * This hides the number mask and shows the letter mask, and is used for the LETTER state (odd
     * counted length).
     */
    private void showNumberKey() {
        Log.e("POSTALCODE", "Number key");
        if (numberMask == null || letterMask == null) return;
        numberMask.setVisibility(View.GONE);
        letterMask.setVisibility(View.VISIBLE);
    }

    /**
     * This shows the number mask and hides the letter mask, and is used for the NUMBER state (even
     * counted length).
     */
    private void showLetterKey() {
        Log.e("POSTALCODE", "Letter key");
        if (numberMask == null || letterMask == null) return;
        Log.e("POSTALCODE", "Letter key 123 " + numberMask.getWidth() + "x" +
            ((ViewGroup) numberMask.getParent()).getHeight());
        numberMask.setVisibility(View.VISIBLE);
        letterMask.setVisibility(View.GONE);
    }
}
