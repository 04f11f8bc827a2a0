package com.velnodex.qts.androidapp.common.helper;

import android.view.View;

/**
 * Receives presses of the toggle and clear parts of a multi-choice answer button.
 */
public interface MultiChoiceButtonEventHandler {

    /**
     * Called when the toggle of the answer with the given id is pressed; the handler decides the
     * new checked state.
     */
    void handleToggleButtonPress(View view, int answerId);

    /**
     * Called when the clear (X) button of the answer with the given id is pressed.
     */
    void handleClearButtonPress(int answerId);
}
